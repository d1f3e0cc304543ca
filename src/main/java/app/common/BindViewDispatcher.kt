package app.common

import android.view.View
import android.widget.ImageView
import app.sticker.StickerBinder
import com.soltetix.messenger.sticker.StickerSetActivity

/** Binds one sticker cell (sticker_set_page) of the set screen (kind 6 as called); the cells there send nothing. */
class BindViewDispatcher(val activity: StickerSetActivity, val kind: Int) : (View, Int) -> Unit {
    override fun invoke(view: View, index: Int) {
        StickerBinder.bind(view as ImageView, activity.stickerSet, index, false)
    }
}
