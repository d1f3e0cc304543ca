package app.sticker

import android.view.View
import androidx.core.view.O_2
import androidx.recyclerview.widget.I0_2
import androidx.recyclerview.widget.J_2
import androidx.recyclerview.widget.RecyclerView

class SwipeResetCallback : J_2() {
    /**
     * Clears per-item drag state: restores the saved elevation, drops the tag, and resets
     * translation and alpha so a reused view looks untouched.
     */
    override fun e(recyclerView: RecyclerView, viewHolder: I0_2) {
        val itemView: View = viewHolder.itemView
        val tag = itemView.getTag(2131231258)
        if (tag is Float) { // restore the elevation stored on the item
            val elevation: Float = tag
            O_2.s(itemView, elevation)
        }
        itemView.setTag(2131231258, null)
        itemView.setTranslationX(0.0f)
        itemView.setTranslationY(0.0f)
        viewHolder.itemView.setAlpha(1.0f)
    }
}
