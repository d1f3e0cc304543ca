/*
 * Receives the result of a wallpaper step. Mode 0 shows a decoded bitmap in the preview and
 * ignores null. Other modes expect Unit and, unless the activity is finishing, set RESULT_OK (-1)
 * and show an interstitial.
 */
package app.chat.ui

import android.graphics.Bitmap
import android.widget.ImageView
import com.soltetix.messenger.chat.WallpaperPreviewActivity

class WallpaperResultHandler(val activity: WallpaperPreviewActivity, val mode: Int) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? =
        when (mode) {
            0 -> {
                val bitmap = result as Bitmap?
                if (bitmap != null) {
                    (activity.binding.image as ImageView).setImageBitmap(bitmap)
                }
                Unit
            } else -> {
                result as Unit
                // Skipped while finishing, so a closing activity gets no result or ad.
                if (!activity.isFinishing) {
                    activity.setResult(-1)
                    activity.showInterstitial(true, null)
                }
                Unit
            }
        }
}
