package app.chat.ui

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.wifidirect.ClickActionListener
import com.bumptech.glide.Glide
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.sticker.StickerSet
import com.soltetix.messenger.sticker.StickerStoreFragment

/**
 * Kind 3 binds a store cell (view, index of [target] sets) for [host], the store fragment; a tap
 * opens the set. Kind 0 is the sticker suggestion dialog of a chat: (set, index) sends that sticker
 * in [host], the chat, and closes [target], the dialog.
 */
class StickerDialogAction(val kind: Int, val target: Any?, val host: Any?) : (Any?, Any?) -> Unit {

    constructor(dialog: Dialog, activity: ChatBaseActivity) : this(0, dialog, activity)

    override fun invoke(first: Any?, second: Any?) {
        when (kind) {
            3 -> {
                val view = first as View
                val set = (target as List<*>)[second as Int] as StickerSet
                val context = view.context
                Glide.with(view).load(set.iconUri).into(view.findViewById<ImageView>(R.id.icon))
                view.findViewById<TextView>(R.id.title).text = set.name
                view.findViewById<TextView>(R.id.price).text = when {
                    AppUtils.getApp(context).stickerManager.isUnlocked(set) -> context.getString(R.string.unlocked)
                    set.price == 0 -> context.getString(R.string.free)
                    else -> set.price.toString()
                }
                view.setOnClickListener(ClickActionListener(22, host as StickerStoreFragment, set))
            }
            else -> {
                val set = first as StickerSet
                val index = second as Int
                (target as Dialog).dismiss()
                val activity = host as ChatBaseActivity
                activity.sendMultimedia(set.stickers[index].largeImageUri)
                AppUtils.logEvent(activity, App.AnalyticsEvent.StickerSent, "stickerSetId", set.id.toString(),
                    "stickerIndex", index.toString())
            }
        }
    }
}
