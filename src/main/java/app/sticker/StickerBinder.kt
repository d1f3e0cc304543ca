/*
 * Draws one sticker into an ImageView. It loads the medium image with a progress placeholder,
 * greys the sticker out when it is a locked daily gift sticker, and attaches a click listener that
 * is told whether the sticker is locked.
 */
package app.sticker

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.widget.ImageView

import app.util2.AppUtils.Companion.createProgressDrawable
import com.bumptech.glide.Glide
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.sticker.DailyGiftSet
import com.soltetix.messenger.sticker.StickerSet

object StickerBinder {
    fun bind(
        imageView: ImageView,
        stickerSet: StickerSet,
        index: Int,
        clickable: Boolean
    ) {

        val sticker = stickerSet.stickers[index]

        val request = Glide.with(imageView).load(sticker.mediumImageUri)
        val context = imageView.context
        request.placeholder(createProgressDrawable(context)).into(imageView)

        // Daily gift stickers beyond the last unlocked index are shown greyed out
        val selected = if (stickerSet is DailyGiftSet) {
            val last = AppUtils.getApp(imageView.context).stickerManager.prefs
                .getInt("lastStickerIndex", -1)
            // With the default of -1, every daily gift sticker counts as locked; with 2 stored,
            // index 3 is locked and index 2 is not.
            last < index
        } else false
        if (selected) {
            val matrix = ColorMatrix()
            matrix.setSaturation(0f)
            imageView.colorFilter = ColorMatrixColorFilter(matrix)
            // An alpha of 127 draws the image at about half opacity.
            imageView.imageAlpha = 127
        } else {
            // Views are recycled, so the filter and alpha are reset explicitly; otherwise the grey
            // look of a previously locked sticker would carry over.
            imageView.colorFilter = null
            imageView.imageAlpha = 255
        }
        if (clickable) {
            imageView.setOnClickListener(StickerClickListener(selected, imageView, sticker, stickerSet, index))
        }
    }
}
