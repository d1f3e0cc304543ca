/*
 * Looks up the views of one ad layout by fixed ids under a ConstraintLayout, so promotion cards
 * and native ads share the same binding code, and builds the tinted scrim drawables used for
 * loading placeholder bars.
 */
package app.ui

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.nativead.MediaView
import com.soltetix.messenger.R

class AdViews(val root: ConstraintLayout, beforeLabel: Boolean) {
    val icon = root.findViewById<ImageView>(R.id.nativeAdIcon)
    val image = root.findViewById<ImageView>(R.id.nativeAdImage)
    val progressBar = root.findViewById<View>(R.id.progressBar)
    val headline = root.findViewById<TextView>(R.id.nativeAdHeadline)
    val body = root.findViewById<TextView>(R.id.nativeAdBody)
    val mediaView = root.findViewById<MediaView>(R.id.nativeAdMedia)
    val mediaPlaceholder = root.findViewById<ImageView>(R.id.nativeAdMediaPlaceholder)
    /**
     * This block runs during construction and relies on mediaView being declared above it; it
     * crops media to fill and shows or hides the media container according to beforeLabel.
     */
    val callToAction = root.findViewById<TextView>(R.id.nativeAdCallToAction).apply {
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
        (mediaView.parent as View).visibility = if (beforeLabel) View.VISIBLE else View.GONE
    }

    fun createScrimDrawable(alpha: Float): Drawable? =
        ContextCompat.getDrawable(root.context, R.drawable.gradient_primary)?.mutate()?.apply {
            colorFilter = PorterDuffColorFilter(ContextCompat.getColor(root.context, R.color.scrim), PorterDuff.Mode.SRC_ATOP)
            this.alpha = (alpha * 255).toInt()
        }
}
