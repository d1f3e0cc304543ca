package com.soltetix.messenger

import app.sticker.StickerRepository
import com.soltetix.messenger.sticker.StickerSet
import java.io.File

/**
 * Background work, chosen by kind. 18: a sticker set was removed from the user's sets: its
 * downloaded images (medium and large, per sticker) are deleted.
 */
class BackgroundTask(val kind: Int, val target: Any?, val owner: Any?) : () -> Any? {
    override fun invoke(): Any? {
        val set = target as StickerSet
        val files = (owner as StickerRepository).context.filesDir
        for (index in set.stickers.indices) {
            File(files, set.getMediumFileName(index)).delete()
            File(files, set.getLargeFileName(index)).delete()
        }
        return Unit
    }
}
