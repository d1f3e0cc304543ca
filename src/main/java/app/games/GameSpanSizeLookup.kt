/*
 * Decides how many grid columns each list item takes, based on the adapter's view type at that
 * position. On every call, data is cast to the holder that type selects, so a mismatched object
 * throws ClassCastException, and layoutManager supplies the full-row width.
 */
package app.games

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.ChatListBinding
import app.stickers.StickerStoreBinding
import com.soltetix.messenger.games.GamesActivity
import com.soltetix.messenger.utils.OrientationGridLayoutManager

// type 0: GamesActivity, 1: games fragment binding, otherwise: sticker store binding
class GameSpanSizeLookup(
    data: Any,
    layoutManager: OrientationGridLayoutManager,
    type: Int
) : GridLayoutManager.SpanSizeLookup() {
    val data: Any
    val layoutManager: OrientationGridLayoutManager
    val type: Int

    init {
        this.data = data
        this.layoutManager = layoutManager
        this.type = type
    }

    /**
     * Each branch builds a throwaway object just to run its rule; with spanCount 3, a view-type-10
     * item takes 1 column, so three of them share a row.
     */
    @Suppress("IMPLICIT_CAST_TO_ANY")
    override fun getSpanSize(position: Int): Int {
        when (type) {
            0 -> return object : Any() {
                fun getSpanSize(position: Int): Int {
                    // A null adapter gives a null view type, which never equals 10, so the item
                    // fills the row.
                    return if (10 == ((data as GamesActivity).binding.content as RecyclerView).adapter?.getItemViewType(
                            position
                        )
                    ) 1 else layoutManager.spanCount
                }
            }.getSpanSize(position)

            1 -> return object : Any() {
                fun getSpanSize(position: Int): Int {
                    return if (10 == (data as ChatListBinding).recyclerView.adapter?.getItemViewType(
                            position
                        )
                    ) 1 else layoutManager.spanCount
                }
            }.getSpanSize(position)

            else -> return object : Any() {
                fun getSpanSize(position: Int): Int {
                    // Here the rule is reversed: view types 0 and 1 fill the row, and every other
                    // type takes one column, including the null type a missing adapter gives.
                    return if (arrayOf<Int?>(0, 1).contains(
                            (data as StickerStoreBinding)
                                .recyclerView.adapter?.getItemViewType(position)
                        )
                    ) layoutManager.spanCount else 1
                }
            }.getSpanSize(position)
        }
    }
}
