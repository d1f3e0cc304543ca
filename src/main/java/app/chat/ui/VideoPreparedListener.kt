package app.chat.ui

import android.media.MediaPlayer
import com.soltetix.messenger.chat.MmsDetailActivity

/**
 * A [MediaPlayer.OnPreparedListener] for the video shown in [MmsDetailActivity]
 */
class VideoPreparedListener(
    /**
     * The MMS activity
     */
    val activity: MmsDetailActivity) : MediaPlayer.OnPreparedListener {
    /**
     * Narrows the video view by the ratio of the video's to the view's aspect ratio when the
     * video's is smaller, starts playing the video, and invokes [MmsDetailActivity.updateProgress]
     */
    override fun onPrepared(mp: MediaPlayer) {
        // For example, a 4:3 video in a 16:9 view gives 1.333 / 1.778, so scaleX becomes 0.75.
        val videoRatio = mp.videoWidth.toFloat() / mp.videoHeight
        val viewRatio = activity.binding.videoView.width.toFloat() / activity.binding.videoView.height
        // Videos as wide as the view or wider leave scaleX unchanged.
        if (videoRatio < viewRatio) {
            activity.binding.videoView.scaleX = videoRatio / viewRatio
        }
        activity.binding.videoView.start()
        activity.updateProgress()
    }
}
