package app.chat.ui

import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.sticker.StickerSet

/**
 * Kind 0: a sticker picked on the chat's quick panel (set, index of the sticker in it) is sent to
 * this chat, as the sticker dialog does (StickerDialogAction).
 */
class StickerSelectAction(val activity: ChatBaseActivity, val kind: Int) : (StickerSet, Int) -> Unit {
    override fun invoke(set: StickerSet, index: Int) {
        activity.sendMultimedia(set.stickers[index].largeImageUri)
        AppUtils.logEvent(activity, App.AnalyticsEvent.StickerSent, "stickerSetId", set.id.toString(),
            "stickerIndex", index.toString())
    }
}
