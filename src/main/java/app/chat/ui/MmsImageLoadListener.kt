/*
 * Reacts to the outcome of a Glide image load on the MMS detail screen. A failure shows the
 * unknown-file icon at zoom 1, and a success posts MmsDetailTask action 1 to run later on the
 * image view's thread.
 */
package app.chat.ui

import com.bumptech.glide.load.engine.GlideException
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.target.Target
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.MmsDetailActivity

class MmsImageLoadListener(private val activity: MmsDetailActivity) : RequestListener<Drawable> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        activity.binding.image.setImageResource(R.drawable.ic_file_unknown_types)
        activity.binding.image.setZoom(1.0f)
        // Returning false in both callbacks leaves Glide's own handling of the target in place
        // rather than marking the event as consumed.
        return false
    }

    override fun onResourceReady(
        resource: android.graphics.drawable.Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        activity.binding.image.post(MmsDetailTask(activity, 1))
        return false
    }
}
