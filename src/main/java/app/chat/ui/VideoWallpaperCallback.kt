package app.chat.ui

import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import app.actions.BaseActivity
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.WallpaperPreviewActivity
import java.io.File

/**
 * Kind 0 uses a ChatActivity and a File and reuses activity.mediaPlayer2. Any other kind uses a
 * WallpaperPreviewActivity and a Uri, and builds a new player every time the surface is created.
 */
class VideoWallpaperCallback(
    private val host: BaseActivity,
    private val source: Comparable<*>,
    private val kind: Int
) : SurfaceHolder.Callback {
    private var previewPlayer: MediaPlayer? = null

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Both kinds only log here.
        when (kind) {
            0 -> {
                AppUtils.logDebug(
                    "SurfaceHolder.Callback.surfaceChanged",
                    ""
                )
            }
            else -> {
                AppUtils.logDebug(
                    "SurfaceHolder.Callback.surfaceChanged",
                    ""
                )
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        when (kind) {
            0 -> {
                val file = source as File
                val activity = host as ChatActivity
                try {
                    if (activity.mediaPlayer2 == null) {
                        AppUtils.logDebug("ChatActivity.startVideoBackground", "Creating media player")
                        activity.mediaPlayer2 = MediaPlayer()
                    } else {
                        AppUtils.logDebug("ChatActivity.startVideoBackground", "Resetting media player")
                        // reset returns the player to the idle state. Calling setDataSource on a
                        // player that was already used throws IllegalStateException.
                        activity.mediaPlayer2?.reset()
                    }
                    activity.mediaPlayer2?.apply {
                        setDataSource(activity, Uri.fromFile(file))
                        setDisplay(holder)
                        // prepare is synchronous and blocks the calling thread until the video is
                        // ready.
                        prepare()
                        AppUtils.logDebug("ChatActivity.startVideoBackground", "Media player prepared")
                        // The scaling mode only takes effect after a data source is set.
                        setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                        isLooping = true
                        // The video loops with its sound muted.
                        setVolume(0f, 0f)
                        start()
                        AppUtils.logDebug("ChatActivity.startVideoBackground", "Media player started")
                    }
                } catch (e: Exception) {
                    // On any failure the error is logged and the background stays without video.
                    AppUtils.logDebug("ChatActivity.startVideoBackground", e.toString())
                }
            }
            else -> {
                previewPlayer?.release()
                val player = MediaPlayer()
                previewPlayer = player
                try {
                    player.apply {
                        // This player is kept so it can be released when the surface goes away.
                        setDataSource(host as WallpaperPreviewActivity, source as Uri)
                        setDisplay(holder)
                        prepare()
                        setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                        isLooping = true
                        setVolume(0f, 0f)
                        start()
                    }
                } catch (e: Exception) {
                    AppUtils.logDebug("WallpaperPreviewActivity.startVideoBackground", e.toString())
                    player.release()
                    previewPlayer = null
                }
            }
        }
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        // Playback is only stopped here for the preview kind.
        when (kind) {
            0 -> {
                AppUtils.logDebug(
                    "SurfaceHolder.Callback.surfaceDestroyed",
                    ""
                )
            }
            else -> {
                AppUtils.logDebug(
                    "SurfaceHolder.Callback.surfaceDestroyed",
                    ""
                )
                previewPlayer?.release()
                previewPlayer = null
            }
        }
    }
}
