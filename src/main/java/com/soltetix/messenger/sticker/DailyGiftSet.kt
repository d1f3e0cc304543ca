package com.soltetix.messenger.sticker

import android.content.Context
import android.net.Uri
import app.sticker.StickerImageUris
import com.soltetix.messenger.R
import java.util.Locale

/**
 * The daily gift set (id 0): the bundled drawables dailygift_00_lg, dailygift_01_lg ... in index
 * order, as android.resource URIs whose last segment is the drawable id.
 */
class DailyGiftSet : StickerSet() {

    override fun init(context: Context) {
        name = context.getString(R.string.stickerSetGiftTitle)
        val list = ArrayList<StickerImageUris>()
        while (true) {
            val resId = context.resources.getIdentifier(
                String.format(Locale.ROOT, "dailygift_%02d_lg", list.size), "drawable", context.packageName
            )
            if (resId == 0) break
            val uri = Uri.parse("android.resource://" + context.packageName + "/" + resId)
            list.add(StickerImageUris(uri, uri))
        }
        stickers = list
        iconUri = list.firstOrNull()?.mediumImageUri
    }
}
