package app.sticker

import android.view.View
import com.soltetix.messenger.sticker.StickerStoreFragment

/** Store buttons: 0 browses the store, 1 shows the user's own sets. */
class ToggleClickListener(val fragment: StickerStoreFragment, val button: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.extraMode = button == 0
        fragment.refreshStickerList()
    }
}
