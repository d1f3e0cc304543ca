/*
 * Lists the store's sticker sets, one row per entry of stickerSets, each showing the set's name
 * and icon. Rows are inflated from sticker_store_item into HistoryItem holders, and a click opens
 * a listener bound to that set and the fragment. The touch helper is built lazily and hooked to a
 * list through attachToRecyclerView. stickerSets is read by position, so anything that reorders it
 * must send move notifications to keep the rows in step.
 */
package app.sticker

import android.content.Context
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.actions.ActionHandler
import app.chat.ui.ResultHandler
import kotlin.Lazy
import app.util.tracing.StreamUtils
import app.wifidirect.DialogClickListener
import com.soltetix.messenger.R
import com.soltetix.messenger.sticker.StickerSet
import com.soltetix.messenger.sticker.StickerStoreFragment

class StickerStoreAdapter(
    val fragment: StickerStoreFragment,
    val context: Context,
    val stickerSets: ArrayList<StickerSet>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The value is only created on first access, which happens in attachToRecyclerView.
     */
    val touchHelperLazy: Lazy<*> = StreamUtils.createLazy(ResultHandler(5))

    fun attachToRecyclerView(view: RecyclerView?) {
        // Detach the touch helper from the previous list and attach it to the given one.
        val touchHelper = touchHelperLazy.value as ItemTouchHelper
        // Passing null only detaches the helper from its current list.
        touchHelper.attachToRecyclerView(view)
    }

    override fun getItemCount(): Int {
        return stickerSets.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as HistoryItem
        val stickerSet = stickerSets[position]
        holder.title.setText(stickerSet.name)
        holder.icon.setImageURI(stickerSet.iconUri)
        // A new listener is built on each bind, so a recycled row's click goes to the set now at
        // its position.
        val listener = DialogClickListener(
            this,
            10,
            stickerSet,
            fragment
        )
        holder.container.setOnClickListener(listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return HistoryItem(
            LayoutInflater.from(
                parent.context
            ).inflate(R.layout.sticker_store_item, parent, false), ActionHandler(this, 16)
        )
    }
}
