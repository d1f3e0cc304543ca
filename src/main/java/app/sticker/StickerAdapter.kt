/*
 * Feeds a RecyclerView one cell per sticker of a single set, inflating item_sticker and leaving
 * all drawing and click handling to StickerBinder.
 */
package app.sticker

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import app.wifidirect.ItemViewHolder
import com.soltetix.messenger.R
import com.soltetix.messenger.sticker.StickerSet

class StickerAdapter(
    val stickerSet: StickerSet,
    stickerRepository: StickerRepository
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is always true, so every bound cell gets a click listener.
     */
    val clickable = true

    override fun getItemCount(): Int {
        return stickerSet.stickers.size
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        // The cast requires the root view of item_sticker to be an ImageView.
        StickerBinder.bind(itemView as ImageView, stickerSet, position, clickable)
    }

    override fun onCreateViewHolder(parent: ViewGroup, index: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_sticker, parent, false)
        return ItemViewHolder(view)
    }
}
