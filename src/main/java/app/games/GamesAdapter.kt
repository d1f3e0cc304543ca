/*
 * Lists game categories mixed with up to two ad slots, whose indices are handed to
 * AdPositionAdapter. Positions the base class reports as type 10 are mapped back to an entry of
 * categories, and entries that are a Games.Category get type 11 and their own layout.
 */
package app.games

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.AdPositionAdapter
import app.wifidirect.CallbackDispatcher
import app.wifidirect.ItemViewHolder
import com.soltetix.messenger.R
import com.soltetix.messenger.games.Games

class GamesAdapter(
    val categories: List<Any>,
    firstAdOnIndex: Int,
    loopAdOnIndex: Int
) : AdPositionAdapter(
    categories.size,
    R.layout.item_icon_12df0a5_v2025,
    firstAdOnIndex,
    loopAdOnIndex,
    CallbackDispatcher(
        categories,
        2
    )
) {
    // The ad indices under the names used below.
    val firstAdOnIndex: Int get() = adIndex0
    val loopAdOnIndex: Int get() = adIndex1

    override fun getItemCount(): Int {
        val categorySize = this.categories.size
        val max = categories.size
        // An ad slot is counted only when its index lies in 0..size, so -1 leaves it out; with 5
        // categories and indices 2 and 5, the count is 7.
        val hasFirstAd = this.firstAdOnIndex in 0..max
        val hasLoopAd = this.loopAdOnIndex in 0..max
        return categorySize +
                (if (hasFirstAd) 1 else 0) +
                (if (hasLoopAd) 1 else 0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 11) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_19ac1f2_v2025, parent, false)
            return ItemViewHolder(itemView)
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun getItemViewType(viewPosition: Int): Int {
        val type = super.getItemViewType(viewPosition)
        if (type != 10) return type
        // Subtracts each ad slot placed before this position: with first ad 2, loop ad 5 and view
        // position 6, this reads categories[4].
        val position = viewPosition - (if (this.firstAdOnIndex in 0 ..< viewPosition) 1 else 0)
        val category = categories[position - (if (this.loopAdOnIndex in 0 ..< viewPosition) 1 else 0)]
        return if (category is Games.Category) 11 else type
    }
}
