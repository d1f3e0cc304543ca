/*
 * Handles clicks in the wallpaper preview. The apply branch reads the activity's wallpaperIndex,
 * number, binding and intent, and passes the slow work to activity.app.runInBackground as a task
 * plus an optional callback. For a preset wallpaper it hides the two buttons and shows progress
 * before queuing two jobs, one file for each theme. Both bitmap paths finish the activity when the
 * preview holds no bitmap, and the video path queues nothing when no video URI is set.
 */
package app.chat.ui

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.graphics.drawable.BitmapDrawable
import app.actions.ActionTask
import app.actions.DismissCallback
import app.actions.MessengerCallback
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.WallpaperPreviewActivity
import java.util.Locale

/**
 * Handles clicks in the wallpaper preview screen: kind 0 closes the screen,
 * any other kind applies the previewed wallpaper.
 *
 * Applying depends on the wallpaper index:
 * 1. For index 0, it clears the stored wallpaper and finishes with RESULT_OK.
 * 2. For preset wallpapers (index > 0), it saves both dark and light versions.
 * 3. For custom wallpapers (index < 0), it handles custom images or videos.
 */
public class WallpaperPreviewClickListener(
    val activity: WallpaperPreviewActivity,
    val kind: Int
    ) : View.OnClickListener {
    override fun onClick(view: View) {
        val activity = this.activity
        when (this.kind) {
            0 -> {
                activity.finish()
            }

            else -> {
                // Index 0 clears both the stored file name and the index for this number, then
                // ends through finishPreview.
                if (activity.wallpaperIndex == 0) {
                    activity.app.prefs.setWallpaperFileName(activity.number, null)
                    activity.app.prefs.setWallpaperIndex(
                        0,
                        activity.number
                    )
                    activity.setResult(Activity.RESULT_OK)
                    activity.finishPreview(true, null)
                } else if (activity.wallpaperIndex > 0) {
                    val binding = activity.binding
                    // The safe cast yields null for a drawable that is not a bitmap, and a null
                    // bitmap closes the screen without saving.
                    val drawable = (binding.preview as ImageView).drawable as? BitmapDrawable
                    val bitmap = drawable?.bitmap
                    if (bitmap == null) {
                        activity.finish()
                    } else {
                        // Despite its name, oppositeTheme holds the current theme_name.
                        // oppositeSystemTheme becomes light only when that name is dark, and dark
                        // for any other value.
                        val oppositeTheme =
                            activity.resources.getString(R.string.theme_name)
                        val oppositeSystemTheme =
                            if (oppositeTheme == "dark") "light" else "dark"
                        // in file name, we store the index of the wallpaper as a two-digit number
                        // along with the theme name.
                        // e.g. wallpaper-dark01.png
                        // e.g. wallpaper-light01.png
                        val wallpaperFileName = String.format(
                            Locale.ROOT,
                            "wallpaper-%s%02d.png",
                            oppositeSystemTheme,
                            activity.wallpaperIndex
                        )
                        // Invisible buttons take no clicks, so the user cannot act again while the
                        // saves are queued.
                        binding.leftButton.visibility = View.INVISIBLE
                        binding.rightButton.visibility = View.INVISIBLE
                        binding.progress.visibility = View.VISIBLE
                        // Index 1 under the dark theme names this file wallpaper-dark01.png and
                        // the other file wallpaper-light01.png. An index of 100 or more gets three
                        // digits.
                        val currentWallpaperFileName = String.format(
                            Locale.ROOT,
                            "wallpaper-%s%02d.png",
                            oppositeTheme,
                            activity.wallpaperIndex
                        )
                        // The current theme's file is saved from the preview bitmap, and its
                        // callback gets a ContactNumberUpdater of kind 0.
                        activity.app.runInBackground(
                            ActionTask(
                                activity,
                                7,
                                currentWallpaperFileName,
                                bitmap
                            ),
                            MessengerCallback(14, ContactNumberUpdater(activity, 0), activity)
                        )
                        // The other theme's file is queued with a null callback.
                        activity.app.runInBackground(
                            DismissCallback(11, wallpaperFileName, activity),
                            null
                        )
                    }
                } else {
                    // A negative index means a custom wallpaper. The video extra, false when
                    // absent, chooses between the video and image paths.
                    if (activity.intent.getBooleanExtra("com.soltetix.messenger.chat.EXTRA_VIDEO", false)) {
                        val videoUri = activity.videoUri
                        // Without a video URI nothing is queued and the screen stays open.
                        if (videoUri != null) {
                            activity.app.runInBackground(
                                WallpaperTask(activity, videoUri, 1),
                                WallpaperResultHandler(activity, 1)
                            )
                        }
                    } else {
                        val binding = activity.binding
                        val drawable = (binding.preview as ImageView).drawable as? BitmapDrawable

                        val bitmap = drawable?.bitmap
                        if (bitmap == null) {
                            activity.finish()
                        } else {
                            // For a custom image the task gets the contact number where the preset
                            // path passes a file name, and its updater has kind 1.
                            val phoneNumber: String = activity.number
                            val contactNumberUpdater = ContactNumberUpdater(activity, 1)
                            activity.app.runInBackground(
                                ActionTask(
                                    activity,
                                    7,
                                    phoneNumber,
                                    bitmap
                                ), MessengerCallback(14, contactNumberUpdater, activity)
                            )
                        }
                    }
                }
            }
        }
    }
}
