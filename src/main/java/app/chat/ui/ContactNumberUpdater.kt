/*
 * Saves the wallpaper choice for the activity's number. Mode 0 clears the custom file name and
 * stores the selected index; any other mode stores the number itself as the file name.
 */
package app.chat.ui

import com.soltetix.messenger.chat.WallpaperPreviewActivity

class ContactNumberUpdater(val activity: WallpaperPreviewActivity, val mode: Int) : () -> Any? {
    override fun invoke(): Any? =
        when (mode) {
            0 -> {
                activity.app.prefs.setWallpaperFileName(activity.number, null)
                activity.app.prefs.setWallpaperIndex(activity.index, activity.number)
                Unit
            } else -> {
                activity.app.prefs.setWallpaperFileName(activity.number, activity.number)
                Unit
            }
        }
}
