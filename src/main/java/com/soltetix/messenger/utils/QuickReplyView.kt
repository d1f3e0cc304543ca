/*
 * Shows a row of emoji reply buttons. Every child must be an EmojiTextView, and each is filled
 * first from the recently used emoji and then from a fixed fallback list. When the view becomes
 * visible, it refills the row, slides the whole row up and staggers a slide and a fade for each
 * child. While attached to a window, it listens for a local download-progress broadcast through a
 * MultiActionReceiver.
 */
package com.soltetix.messenger.utils

import android.animation.ObjectAnimator
import android.content.Context
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.actions.MultiActionReceiver
import app.wifidirect.ClickActionListener
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.emoji.EmojiTextView

class QuickReplyView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs, NO_FLAGS) {


    companion object {
        const val NO_FLAGS = 0
    }

    var clickListener: ((String) -> Unit)? = null
    /**
     * Seven fallback emoji, used in order once the recent emoji run out.
     */
    private val emojis: Array<String> = arrayOf("\ud83d\ude0d", "\ud83d\udc4d", "\ud83d\ude02", "\ud83d\udca9", "\ud83d\ude0e", "\ud83d\udc4e", "\ud83d\ude22")

    private fun populateReplies() {
        var next = 0
        // In the layout editor, prefs are not read and only fallback emoji appear.
        val suggestions: List<String> = if (isInEditMode) ArrayList() else AppUtils.getApp(context).prefs.recentlyUsedEmoji
        repeat(childCount) { index ->
            val child = getChildAt(index) as EmojiTextView
            child.setOnClickListener(ClickActionListener(26, this, child))
            // For example, with 5 children and 2 recent emoji, children 0 and 1 get the recent
            // ones, and children 2 to 4 get the first three fallback emoji that are not already
            // recent.
            child.text = if (index >= suggestions.size) {
                // Skips fallback emoji already in the suggestions, so no emoji appears twice in
                // the row.
                while (suggestions.contains(emojis[next])) {
                    next++
                }
                emojis[next++]
            } else {
                suggestions[index]
            }
        }
    }

    /** Shows the replies again, after the emoji font or animations were downloaded. */
    fun refresh() = populateReplies()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered here and removed in onDetachedFromWindow, so broadcasts reach this view only
        // while it is attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(
            downloadReceiver,
            IntentFilter("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS")
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver)
    }

    private val downloadReceiver = MultiActionReceiver(this, 13)

    override fun setVisibility(visibility: Int) {
        // Compared before super changes the value, so only a real change to VISIBLE refills the
        // row and starts the animations.
        val isChanged = this.visibility != visibility
        super.setVisibility(visibility)

        if (isChanged && visibility == View.VISIBLE) {
            populateReplies()
            // The row slides up from 48dp below its place to its final position over 400 ms.
            ObjectAnimator.ofFloat(this, "translationY", 48 * resources.displayMetrics.density, 0f)
                    .apply {
                        interpolator = DecelerateInterpolator()
                        duration = 400
                    }
                    .start()

            repeat(childCount) { index ->
                val animatedChild = getChildAt(index)
                // Alpha is set to zero at once so each child stays hidden until its delayed fade
                // begins.
                animatedChild.alpha = 0f

                ObjectAnimator.ofFloat(
                        animatedChild,
                        "translationY",
                        16 * resources.displayMetrics.density,
                        0f
                ).apply {
                    interpolator = DecelerateInterpolator()
                    duration = 400
                    // The slide delay for child i is 400*i/7 ms in integer math, for example 57 ms
                    // for child 1 and 171 ms for child 3.
                    startDelay = duration * index / 7
                }.start()

                ObjectAnimator.ofFloat(animatedChild, "alpha", 0f, 1f).apply {
                    interpolator = DecelerateInterpolator()
                    duration = 400
                    // The fade delay for each child grows by 40 ms per child, so fades start
                    // sooner than the slides.
                    startDelay = duration * index / 10
                }.start()
            }
        }
    }

}
