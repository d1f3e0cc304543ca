/*
 * Lets a Glide drawable load fall back to a local file: when the load fails and the file exists,
 * an ImageLoadTask carrying the views and texts is posted to the main thread.
 */
package app.ui

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.io.File

class AdIconLoadListener(val imageView: ImageView, val textView: TextView?, val file: File, val fallbackIndex: Int?, val headlineText: String?, val bodyText: String) : RequestListener<Drawable> {
    /**
     * Returning true marks the failure as handled, so Glide leaves the target alone; false lets
     * Glide's normal failure handling run.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean =
        if (file.exists()) {
            Handler(Looper.getMainLooper()).post(ImageLoadTask(imageView, textView, file, fallbackIndex, headlineText, bodyText))
            true
        } else {
            false
        }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean = false
}
