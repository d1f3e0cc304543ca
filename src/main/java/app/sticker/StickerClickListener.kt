/*
 * Decides what tapping a sticker does: an unlocked one is sent through the hosting chat activity
 * and logged, and a locked one opens an explanation dialog instead. Whether it is locked was fixed
 * by StickerBinder when the listener was created.
 */
package app.sticker

import android.content.Context
import android.view.View
import android.widget.ImageView

import app.chat.ui.ChatBaseActivity
import app.media.MultiTypeHolder
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.sticker.StickerSet

class StickerClickListener(
    val selected: Boolean,
    val imageView: ImageView,
    val sticker: StickerImageUris,
    val stickerSet: StickerSet,
    val index: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        val largeImageUri = sticker.largeImageUri
        if (!selected) {
            // Outside a ChatBaseActivity the tap does nothing.
            val activity = imageView.context as? ChatBaseActivity ?: return
            activity.sendMultimedia(largeImageUri)
            // The event records the set id and the sticker's position as strings.
            AppUtils.logEvent(
                activity, App.AnalyticsEvent.StickerSent, "stickerSetId", stickerSet.id.toString(),
                "stickerIndex", index.toString()
            )
            return
        }
        // Locked sticker: show a dialog with the greyed-out sticker instead of sending it
        val context: Context = imageView.context ?: return
        val lastPathSegment = largeImageUri.lastPathSegment
        // The last segment of the large image URI is read as a number for the dialog. A missing
        // segment gives 0, and a non-numeric one makes toInt throw.
        val i = lastPathSegment?.toInt() ?: 0
        val string = context.getString(R.string.sticker_locked_title)
        val string1 = context.getString(R.string.sticker_locked_message)
        val holder = MultiTypeHolder(context, i, string, string1)
        holder.resetColors()
        val view1 = holder.payload as View
        val dialogImageView = view1.findViewById<ImageView>(R.id.image)
        // Copying the thumbnail's color filter makes the dialog image grey in the same way.
        dialogImageView.setColorFilter(imageView.colorFilter)
        val string2 = context.getString(R.string.sticker_locked_button)
        holder.setupButtonWithIcon(string2, 0, null)
        holder.showDialog()
        return
    }
}
