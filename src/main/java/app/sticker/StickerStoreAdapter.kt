package app.sticker

import android.content.Context
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.recyclerview.widget.I0_2
import androidx.recyclerview.widget.I_2
import androidx.recyclerview.widget.K
import androidx.recyclerview.widget.L_2
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.c0_2
import app.actions.ActionHandler
import app.chat.ui.ResultHandler
import app.util.LazyValue
import app.util.tracing.StreamUtils
import app.wifidirect.DialogClickListener
import com.soltetix.messenger.R
import com.soltetix.messenger.sticker.StickerSet
import com.soltetix.messenger.sticker.StickerStoreFragment

/**
 * Lists store sticker sets. Tapping a row hands the set and the fragment to a DialogClickListener.
 */
class StickerStoreAdapter(
    val fragment: StickerStoreFragment,
    val context: Context,
    val stickerSets: ArrayList<StickerSet>
) : c0_2() {
    /**
     * The touch helper is built on first access and then reused by this adapter.
     */
    val touchHelperLazy: LazyValue<*> = StreamUtils.createLazy(ResultHandler(5))

    /**
     * Passing the already attached list does nothing. Passing null only detaches from the previous
     * list.
     */
    fun attachToRecyclerView(view: RecyclerView?) {
        // Detach the touch helper from the previous list and attach it to the given one.
        val touchHelper = touchHelperLazy.value as L_2
        val recyclerView = touchHelper.q
        if (recyclerView !== view) {
            val eventListener = touchHelper.y
            if (recyclerView != null) {
                recyclerView.removeItemDecoration(touchHelper)
                touchHelper.q.removeOnItemTouchListener(eventListener)
                touchHelper.q.removeOnChildAttachStateChangeListener(touchHelper)
                val animations = touchHelper.p
                // Pending recover animations are cancelled and handed to touchHelper.m.e before
                // the list is emptied.
                for (i in animations.size - 1 downTo 0) {
                    val recoverAnimation = animations[0] as I_2
                    recoverAnimation.g.cancel()
                    touchHelper.m.e(touchHelper.q, recoverAnimation.e)
                }
                animations.clear()
                touchHelper.v = null
                val velocityTracker = touchHelper.s
                if (velocityTracker != null) {
                    velocityTracker.recycle()
                    touchHelper.s = null
                }
                val gestureListener = touchHelper.x
                if (gestureListener != null) {
                    gestureListener.a = false
                    touchHelper.x = null
                }
                if (touchHelper.w != null) {
                    touchHelper.w = null
                }
            }
            // Stored first, because every registration below goes through touchHelper.q.
            touchHelper.q = view
            if (view != null) {
                val resources = view.resources
                // f and g come from the small and big item image sizes of the new list's
                // resources.
                touchHelper.f = resources.getDimension(R.dimen.sticker_store_item_image_size_small)
                touchHelper.g = resources.getDimension(R.dimen.sticker_store_item_image_size_big)
                ViewConfiguration.get(touchHelper.q.context).scaledTouchSlop
                touchHelper.q.addItemDecoration(touchHelper)
                touchHelper.q.addOnItemTouchListener(eventListener)
                touchHelper.q.addOnChildAttachStateChangeListener(touchHelper)
                touchHelper.x = K(touchHelper)
                touchHelper.w = GestureDetector(
                    touchHelper.q.context,
                    touchHelper.x
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return stickerSets.size
    }

    override fun onBindViewHolder(viewHolder: I0_2, position: Int) {
        // Every holder is a HistoryItem, since onCreateViewHolder creates nothing else.
        val holder = viewHolder as HistoryItem
        val stickerSet = stickerSets[position]
        holder.title.setText(stickerSet.name)
        holder.icon.setImageURI(stickerSet.iconUri)
        val listener = DialogClickListener(
            this,
            10,
            stickerSet,
            fragment
        )
        // The listener is replaced on every bind, so a reused row opens its current set.
        holder.container.setOnClickListener(listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): I0_2 {
        return HistoryItem(
            LayoutInflater.from(
                parent.context
            ).inflate(R.layout.sticker_store_item, parent, false), ActionHandler(this, 16)
        )
    }
}
