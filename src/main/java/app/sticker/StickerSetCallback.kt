package app.sticker

import com.soltetix.messenger.sticker.StickerSetActivity

/**
 * Unlock progress of a sticker set for the set screen: 0..99 downloading, 100 unlocked, -1 failed.
 * On 100 the grid is rebound, because init then points the stickers at the downloaded files.
 * Kind 1 is made when the unlock starts, kind 0 when the screen comes back to a running unlock;
 * both report the same way.
 */
class StickerSetCallback(val activity: StickerSetActivity, val kind: Int) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        activity.updateDownloadState(progress)
        if (progress == 100) activity.binding.stickersView.adapter?.notifyDataSetChanged()
    }
}
