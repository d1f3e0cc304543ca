package app.chat.ui

import android.content.Intent
import android.view.View
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatMenuFragment
import com.soltetix.messenger.chat.WallpaperColourActivity
import com.soltetix.messenger.chat.WallpaperPreviewActivity
import com.soltetix.messenger.chat.WallpaperPreviewActivity.Companion.EXTRA_PHONE_NUMBER
import com.soltetix.messenger.chat.WallpaperPreviewActivity.Companion.EXTRA_VIDEO
import com.soltetix.messenger.chat.WallpaperPreviewActivity.Companion.EXTRA_WALLPAPER_INDEX
import com.soltetix.messenger.main.SettingsWallpaperActivity

/**
 * The chat's wallpaper options (OptionsDialog): 1 presets, 2 colour, 3 image from the gallery,
 * 4 video, 5 photo from the camera, 6 reset to the wallpaper of all chats. The screens answer to
 * ChatMenuFragment: request 1 for an image, 2 for a video and 3 for a colour.
 */
class WallpaperMenuHandler(
    private val activity: ChatActivity,
    private val fragment: ChatMenuFragment,
    private val app: App,
    private val view: View,
    private val kind: Int
) : (Int) -> Unit {

    override fun invoke(option: Int) {
        val number = activity.query
        when (option) {
            1 -> fragment.startActivityForResult(
                Intent(activity, SettingsWallpaperActivity::class.java).putExtra(EXTRA_PHONE_NUMBER, number), 1
            )
            2 -> fragment.startActivityForResult(Intent(activity, WallpaperColourActivity::class.java), 3)
            3, 5 -> fragment.startActivityForResult(
                preview(number).putExtra(WallpaperPreviewActivity.EXTRA_CAMERA, option == 5), 1
            )
            4 -> fragment.startActivityForResult(preview(number).putExtra(EXTRA_VIDEO, true), 2)
            else -> {
                // Without its own index or file the chat falls back to the wallpaper of all chats.
                app.prefs.setWallpaperFileName(number, null)
                app.prefs.setWallpaperIndex(0, number)
                activity.updateBackground()
                AppUtils.logEvent(activity, App.AnalyticsEvent.WallpaperReset)
            }
        }
    }

    /** The preview screen for a custom wallpaper (index -1) of this chat. */
    private fun preview(number: String) = Intent(activity, WallpaperPreviewActivity::class.java)
        .putExtra(EXTRA_PHONE_NUMBER, number)
        .putExtra(EXTRA_WALLPAPER_INDEX, -1)
}
