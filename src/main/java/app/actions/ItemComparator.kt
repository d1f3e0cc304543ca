package app.actions

import com.soltetix.messenger.sticker.StickerSet

/** Store order of sticker sets (kind 4 as called): cheapest first, then by id. */
class ItemComparator(val kind: Int) : Comparator<StickerSet> {
    override fun compare(a: StickerSet, b: StickerSet): Int =
        if (a.price != b.price) a.price.compareTo(b.price) else a.id.compareTo(b.id)
}
