package app.chat.ui

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import app.wifidirect.ActionRunnable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.ByteArrayOutputStream

/**
 * A Glide request listener that compresses the loaded bitmap and posts the bytes to
 * [resultCallback] on the main thread
 */
class BitmapSaveListener(
    /**
     * The mime type of the image; "image/png" is compressed as PNG, anything else as JPEG
     */
    val mimeType: String,
    /**
     * Receives the mime type and the compressed image bytes
     */
    val resultCallback: ChatBaseActivity) : RequestListener<Bitmap> {
    /**
     * Compresses the bitmap from Glide into an output stream, and sends it back to the callback.
     */
    override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource,
        isFirstResource: Boolean): Boolean {
        val bitmap = resource
        ByteArrayOutputStream().use { outputStream ->
            bitmap.compress(if (mimeType == "image/png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, outputStream)
            // The stream is used after use{} closes it. Closing a ByteArrayOutputStream has no
            // effect, so the bytes stay readable on the main thread.
            Handler(Looper.getMainLooper()).post(ActionRunnable(resultCallback,
                4, mimeType, outputStream))
        }
        // Returning false lets Glide go on to deliver the bitmap to the target as usual.
        return false
    }

    /**
     * Called when the request to load the bitmap failed.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
        // Nothing is posted on failure, so the callback never hears about it. Returning false
        // leaves failure handling to the target.
        return false
    }
}
