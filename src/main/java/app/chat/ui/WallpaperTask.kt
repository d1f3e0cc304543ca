/*
 * Runs one of two wallpaper jobs chosen by mode and returns its result. Mode 0 reads the image
 * twice: first only for its bounds, then to decode a bitmap sampled and density-scaled to about
 * screen size, which is then rotated by its EXIF angle. Any failure gives null. Other modes copy
 * the URI's content into the wallpaper file for the activity's number, record a file name with a
 * video: prefix, and return Unit.
 */
package app.chat.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.chat.WallpaperPreviewActivity
import app.util.tracing.StreamUtils

class WallpaperTask(
    val activity: WallpaperPreviewActivity,
    val uri: Uri,
    val mode: Int,
) : () -> Any? {

    override fun invoke(): Any? =
        when (mode) {
            0 ->
                try {
                    // Bounds-only pass: it fills outWidth and outHeight without allocating pixels.
                    // The stream is consumed, so a second one is opened below.
                    val opt =
                        BitmapFactory.Options()
                            .apply {
                                activity.contentResolver
                                    .openInputStream(uri)
                                    .use { inputStream ->
                                        inJustDecodeBounds = true
                                        BitmapFactory.decodeStream(
                                            inputStream,
                                            null,
                                            this
                                        )
                                    }
                            }
                    val bitmap =
                        activity.contentResolver
                            .openInputStream(uri)
                            .use { inputStream ->
                                val displayMetrics = activity.resources.displayMetrics
                                // sc is how many times larger than the screen the image is along
                                // its worse axis, never below 1. For example, a 4000x3000 image on
                                // a 1080x2400 screen gives 4000/1080 ≈ 3.7 and 3000/2400 = 1.25,
                                // so sc ≈ 3.7.
                                val sc =
                                    maxOf(
                                        1.0f,
                                        opt.outWidth.toFloat() / displayMetrics.widthPixels,
                                        opt.outHeight.toFloat() / displayMetrics.heightPixels
                                    )
                                // Largest power of two that does not exceed the scale
                                var sampleSize = 1
                                // The loop runs at least once because sc is at least 1. With sc
                                // 3.7, sc.toInt() is 3, so inSampleSize becomes 1 and then 2, and
                                // the loop stops at 4.
                                while (sampleSize <= sc.toInt()) {
                                    opt.inSampleSize = sampleSize
                                    sampleSize *= 2
                                }
                                // inDensity makes the density scale equal inSampleSize/sc, which
                                // finishes the shrink that sampling began. At 420 dpi with sc 3.7
                                // and sample size 2, inDensity is round(420*3.7/2) = 777, so the
                                // 2000-px sampled width becomes about 1081 px.
                                opt.inJustDecodeBounds = false
                                opt.inScaled = true
                                opt.inTargetDensity = displayMetrics.densityDpi
                                opt.inDensity =
                                    Math.round(opt.inTargetDensity * sc / opt.inSampleSize)
                                BitmapFactory.decodeStream(inputStream, null, opt)
                            }
                    if (bitmap == null) {
                        AppUtils.logDebug(
                            "WallpaperPreviewActivity.getBitmapAngle",
                            "Error while decoding InputStream to Bitmap"
                        )
                        null
                    } else {
                        val angle = activity.getExifRotation(uri)
                        // A zero angle returns the decoded bitmap as is; only other angles pay for
                        // a rotated copy.
                        if (angle == 0.0f) bitmap
                        else {
                            val matrix = Matrix()
                            matrix.postRotate(angle)
                            val bm2 =
                                Bitmap.createBitmap(
                                    bitmap,
                                    0,
                                    0,
                                    bitmap.width,
                                    bitmap.height,
                                    matrix,
                                    true
                                )
                            // The original is recycled only after createBitmap has produced the
                            // rotated copy from it.
                            bitmap.recycle()
                            bm2
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, whether opening the stream, decoding or reading the rotation,
                    // is logged and yields null, the same result as a failed decode.
                    AppUtils.logException(
                        "WallpaperPreviewActivity.getBitmapAngle",
                        e
                    )
                    null
                }
            else -> {
                // If the resolver returns no stream, nothing is copied, but the file name is still
                // recorded below.
                activity.contentResolver.openInputStream(uri)?.use { input ->
                    activity.getWallpaperFile(activity.number).outputStream().use { output ->
                        StreamUtils.copy(input, output)
                    }
                }
                activity.app.prefs.setWallpaperFileName(
                    activity.number,
                    "video:${activity.number}"
                )
                Unit
            }
        }
}
