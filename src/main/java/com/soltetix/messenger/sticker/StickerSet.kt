package com.soltetix.messenger.sticker

import android.content.Context
import android.net.Uri
import app.sticker.StickerImageUris
import com.google.gson.annotations.SerializedName
import java.io.File

/**
 * One sticker set of the "stickersets" pack list. Gson fills the stored fields; init resolves the
 * icon and sticker images to URIs: a file already in filesDir wins, a value with a scheme (https)
 * stays remote until the set is unlocked, and a bare name is a file of the unzipped pack.
 */
open class StickerSet {
    var id = 0L
    var name = ""
    var price = 0
    var copyright: String? = null
    var copyrightUrl: String? = null
    var icon: String? = null

    @SerializedName("stickers")
    var images: List<Images> = ArrayList()

    @Transient
    var iconUri: Uri? = null

    @Transient
    var stickers: List<StickerImageUris> = ArrayList()

    class Images {
        var medium = ""
        var large = ""
    }

    fun getMediumFileName(index: Int) = "sticker_${id}_${index}_md.png"

    fun getLargeFileName(index: Int) = "sticker_${id}_${index}_lg.png"

    open fun init(context: Context) {
        iconUri = icon?.let { resolve(context, it, "") }
        stickers = images.mapIndexed { i, image ->
            StickerImageUris(
                resolve(context, image.medium, getMediumFileName(i)),
                resolve(context, image.large, getLargeFileName(i))
            )
        }
    }

    private fun resolve(context: Context, value: String, fileName: String): Uri {
        val downloaded = File(context.filesDir, fileName)
        if (fileName.isNotEmpty() && downloaded.exists()) return Uri.fromFile(downloaded)
        val uri = Uri.parse(value)
        return if (uri.scheme != null) uri else Uri.fromFile(File(context.filesDir, value))
    }
}
