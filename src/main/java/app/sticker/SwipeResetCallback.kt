package app.sticker

import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import java.util.Collections

/**
 * Drag-to-reorder of the user's sticker sets (rows are dragged by their handle, up or down; no
 * swipe). When a drag ends the new order is saved as the repository's sticker set order.
 */
class SwipeResetCallback : ItemTouchHelper.Callback() {
    /** Adapter position where the running drag started, -1 (RecyclerView.NO_POSITION) when none. */
    var position = -1

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun isLongPressDragEnabled(): Boolean = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val adapter = recyclerView.adapter as StickerStoreAdapter
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        if (position == -1) position = from
        Collections.swap(adapter.stickerSets, from, to)
        adapter.notifyItemMoved(from, to)
        return true
    }

    /** Never called: the movement flags allow no swipe. */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

    /**
     * Clears per-item drag state: restores the saved elevation, drops the tag, and resets
     * translation and alpha so a reused view looks untouched.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        val itemView: View = viewHolder.itemView
        val tag = itemView.getTag(R.id.item_touch_helper_previous_elevation)
        if (tag is Float) { // restore the elevation stored on the item
            val elevation: Float = tag
            ViewCompat.setElevation(itemView, elevation)
        }
        itemView.setTag(R.id.item_touch_helper_previous_elevation, null)
        itemView.setTranslationX(0.0f)
        itemView.setTranslationY(0.0f)
        viewHolder.itemView.setAlpha(1.0f)
        val adapter = recyclerView.adapter as? StickerStoreAdapter ?: return
        if (position != -1) {
            position = -1
            AppUtils.getApp(recyclerView.context).stickerManager.stickerSetOrder = adapter.stickerSets.map { it.id }
        }
    }
}
