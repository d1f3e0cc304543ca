package app.util.tracing

import android.graphics.BitmapFactory
import android.widget.ImageView
import app.actions.BaseActivity
import app.chat.ui.CallbackHub
import com.google.android.play.core.review.ReviewManagerFactory
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import java.io.File
import java.util.Locale

object StreamUtils {

    /**
     * Shows profile avatar [index] (profileNN.png in filesDir); -1 means the stored "avatarIndex".
     * Slot 0 shows the user's own photo, profile.png, when one was taken or picked. Without a
     * file the default avatar is shown.
     */
    @JvmStatic
    fun bindImage(view: ImageView, index: Int) {
        val context = view.context
        val slot = if (index == -1) AppUtils.getApp(context).prefs.prefs.getInt("avatarIndex", 0) else index
        val photo = File(context.filesDir, "profile.png")
        val file = if (slot == 0 && photo.exists()) photo
            else File(context.filesDir, String.format(Locale.US, "profile%02d.png", slot))
        val bitmap = if (file.exists()) BitmapFactory.decodeFile(file.path) else null
        if (bitmap != null) view.setImageBitmap(bitmap) else view.setImageResource(R.drawable.ic_profile_default)
    }

    /**
     * Shows [number] (a peer's place on the radar, 1-based) as the image: the number in white on a
     * filled circle of the accent colour, sized to the view.
     */
    @JvmStatic
    fun setIndexImage(view: ImageView, number: Int) {
        val density = view.resources.displayMetrics.density
        val size = (if (view.width > 0) view.width else (48 * density).toInt()).coerceAtLeast(1)
        val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        paint.color = androidx.core.content.ContextCompat.getColor(view.context, R.color.colorAccent)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = android.graphics.Color.WHITE
        paint.textAlign = android.graphics.Paint.Align.CENTER
        paint.textSize = size * 0.5f
        canvas.drawText(number.toString(), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint)
        view.setImageBitmap(bitmap)
    }

    /**
     * Asks Play for the in-app review; CallbackHub opens the store page when no review is offered.
     */
    @JvmStatic
    fun rateApp(activity: BaseActivity) {
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener(CallbackHub(0, activity, manager))
    }

    @JvmStatic
    fun showRateDialog(activity: BaseActivity) = rateApp(activity)

    /** kotlin.lazy under the name the sticker store's touch helper uses. */
    @JvmStatic
    fun <T> createLazy(initializer: () -> T): Lazy<T> = lazy(initializer)

    fun <T> lazyOf(initializer: () -> T): Lazy<T> = lazy(initializer)

    /** All the bytes of [input], read to its end. */
    @JvmStatic
    fun readBytes(input: java.io.InputStream): ByteArray = input.readBytes()

    /** Copies [input] to [output] until the input ends; neither is closed. */
    @JvmStatic
    fun copy(input: java.io.InputStream, output: java.io.OutputStream): Long = input.copyTo(output)
}
