/*
 * Provides a prompt panel laid over content. setupViews inflates its layout, picks wording from a
 * remote config flag and wires the set-default button and expander to BlurPromptClickListener.
 * blurBackground then turns a snapshot of the assigned contentView into a blurred background for
 * the panel. The constructor does no inflation, so setupViews must run before the views are used,
 * and contentView must be set and laid out before blurBackground has any effect.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.chat.ui.GiphyDialogClickListener
import app.util.ContextUtils
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import kotlin.math.roundToInt

class BlurPromptLayout(context: Context) : ConstraintLayout(context) {

    companion object {

        val DEFAULT_STATE = 0

        fun blurBackground(layout: BlurPromptLayout) {
            val view = layout.contentView
            // A missing or not yet measured view leaves the current background untouched.
            if (view == null || view.width <= 0 || view.height <= 0) {
                return
            }
            val resources = view.resources
            val orig = Bitmap.createBitmap(
                Math.max(view.width, 1),
                Math.max(view.height, 1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(orig))
            // Blurring a 20% copy is cheaper, and stretching it back to full size softens it
            // further; a 1080 by 1920 view becomes 216 by 384.
            val scale = 0.2f
            val width = (orig.width * scale).roundToInt()
            val height = (orig.height * scale).roundToInt()
            val smallerOrig = Bitmap.createScaledBitmap(orig, width, height, false)
            // This bitmap, the same size as the scaled snapshot, backs the output allocation, and
            // the blurred pixels are copied into it at the end.
            val smallerBlurred = Bitmap.createBitmap(smallerOrig)
            val rs = RenderScript.create(view.context)
            // U8_4 matches the four 8-bit channels of ARGB_8888.
            val intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            val tmpIn = Allocation.createFromBitmap(rs, smallerOrig)
            val tmpOut = Allocation.createFromBitmap(rs, smallerBlurred)
            val blurRadius = 16f
            intrinsicBlur.setRadius(blurRadius)
            intrinsicBlur.setInput(tmpIn)
            intrinsicBlur.forEach(tmpOut)
            tmpOut.copyTo(smallerBlurred)
            // The RenderScript objects are released once the result has been copied out; the full
            // and scaled snapshots are recycled because only the blurred bitmap stays referenced,
            // as the background.
            tmpIn.destroy()
            tmpOut.destroy()
            intrinsicBlur.destroy()
            rs.destroy()

            orig.recycle()
            smallerOrig.recycle()
            layout.setBackground(BitmapDrawable(resources, smallerBlurred))
        }
    }

    /**
     * Stays false until setupViews reads the remote config; the click listener uses it to pick the
     * collapsed texts.
     */
    var blurTexts = false
    var contentView: View? = null
    /**
     * Read and cleared by BlurPromptClickListener when the expander collapses the prompt.
     */
    var expanded = false

    fun setupViews() {
        View.inflate(context, R.layout.layout_prompt_blur, this)
        // The elevation is 20dp converted to pixels, so the panel is drawn above sibling views
        // with lower elevation.
        elevation = 20 * context.resources.displayMetrics.density
        blurTexts = AppUtils.getApp(context).remoteConfig.getBoolean("blur_texts_new")
        // Setting a click listener also makes the panel clickable, so taps on it do not reach the
        // views underneath.
        setOnClickListener(GiphyDialogClickListener(1))
        findViewById<View>(R.id.setdefaultapp).apply {
            (this as Button).setText(
                if (blurTexts)
                    R.string.make_me_default
                else
                    R.string.make_me_default_for_images)

            setOnClickListener(BlurPromptClickListener(this@BlurPromptLayout, 0))

        }
        findViewById<View>(R.id.expander).apply {
            (this as TextView).setText(
                if (blurTexts)
                    R.string.blur_more
                else
                    R.string.show_images)
            setOnClickListener(BlurPromptClickListener(this@BlurPromptLayout, 1))
        }
        // The app name fills both placeholders; the result is parsed as HTML, and
        // LinkMovementMethod makes its links tappable.
        val explanation = context.getString(R.string.blur_privacy_explanation,
            ContextUtils.appContext.getString(R.string.AppName),
            ContextUtils.appContext.getString(R.string.AppName))
        (findViewById<View>(R.id.explanation) as TextView).apply {
            text = HtmlCompat.fromHtml(explanation, HtmlCompat.FROM_HTML_MODE_LEGACY)
            movementMethod = LinkMovementMethod()
            setLinkTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        }
    }
}
