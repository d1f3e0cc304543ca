package bindings

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/** The download row included in emoji_list: its root is the container DownloadItemHolder fills. */
class EmojiListBinding(val container: ConstraintLayout) {
    companion object {
        fun bind(view: View) = EmojiListBinding(view as ConstraintLayout)
    }
}
