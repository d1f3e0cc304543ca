/*
 * Drives one list row for a downloadable resource. The init block looks up the views, sets the
 * icon and title, wires the action button and draws the first state. updateViews reads
 * ResourceDownloadService's static state to choose between hidden, idle, queued and downloading.
 * Progress broadcasts reach progressReceiver only after registerProgressReceiver has been called.
 */
package app.ui

import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieDrawable
import app.actions.ActionClickListener
import app.actions.MultiActionReceiver
import com.soltetix.messenger.R
import com.soltetix.messenger.ResourceDownloadService

class DownloadItemHolder(
    val itemView: View,
    val resourceId: String,
    iconDrawable: Drawable,
    title: String,
    val textRes: Int) {

    /**
     * Each view may be null, so layouts without some of these ids still work.
     */
    val actionButton: Button?
    val progressBar: ProgressBar?
    val progressReceiver: MultiActionReceiver
    val sizeText: TextView?
    val statusText: TextView?

    var onRetry: (() -> Any?)? = null

    /** The resource's name, the download service's key for it. */
    val resourceName: String get() = resourceId

    /** Runs once the resource has been downloaded (the screen reloads what it shows). */
    val onDownloaded: (() -> Any?)? get() = onRetry

    fun updateState() = updateViews()

    init {
        val imageView = itemView.findViewById<View>(R.id.imageview1) as ImageView?
        val textView = itemView.findViewById<View>(R.id.title) as TextView?
        statusText = itemView.findViewById<View>(R.id.status) as TextView?
        actionButton = itemView.findViewById<View>(R.id.actionButton) as Button?
        sizeText = itemView.findViewById<View>(R.id.size) as TextView?
        progressBar = itemView.findViewById<View>(R.id.progressBar) as ProgressBar?
        progressReceiver = MultiActionReceiver(this, 12)
        imageView?.apply {
            setImageDrawable(iconDrawable)
            // A Lottie drawable gets the image view as its callback, so the drawable's invalidations
            // redraw that view.
            if (iconDrawable is LottieDrawable) iconDrawable.callback = imageView
        }
        textView?.text = title
        actionButton?.setOnClickListener(ActionClickListener(this, 19))

        // The state is drawn once here, so the row is correct before any broadcast arrives.
        updateViews()
    }

    fun registerProgressReceiver() {
        // Registers with the local broadcast manager for the service's progress action; this is
        // kept apart from construction.
        LocalBroadcastManager.getInstance(itemView.context)
            .registerReceiver(progressReceiver,
                IntentFilter("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS"))
    }

    fun updateViews() {
        // An empty id leaves every view as it is.
        if (resourceId != "") {
            val isDownloaded = ResourceDownloadService.isDownloaded(itemView.context, resourceId)
            // A resource that is already downloaded hides the whole row.
            itemView.visibility = if (isDownloaded) View.GONE else View.VISIBLE
            if (!isDownloaded) {
                val isDownloading = ResourceDownloadService.currentResource == resourceId
                val queued = ResourceDownloadService.queuedResources.contains(resourceId)
                // An idle row shows the button and the size, while a queued or downloading row
                // shows the bar; INVISIBLE keeps the button's space so the row does not shift.
                actionButton?.visibility = if (!isDownloading && !queued) View.VISIBLE else View.INVISIBLE
                sizeText?.visibility = if (!isDownloading && !queued) View.VISIBLE else View.GONE
                progressBar?.visibility = if (isDownloading || queued) View.VISIBLE else View.GONE
                // For example, a queued resource that is not the current one shows the textRes
                // string with an indeterminate bar, while the current one shows the connecting
                // text with a determinate bar.
                statusText?.text = if (isDownloading) {
                    itemView.context.getString(R.string.download_connecting)
                } else {
                    itemView.context.getString(textRes)
                }
                progressBar?.isIndeterminate = queued
            }
        }
    }
}
