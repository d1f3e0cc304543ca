/*
 * Handles a TDLib file result for a message attachment. Once the file is fully downloaded, it
 * copies the file to the destination, unpacks gzip for TGS stickers, and then notifies observers
 * of the chat's messages URI.
 */
package app.telegram

import android.content.ContentUris
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.db.Provider
import app.util.tracing.StreamUtils
import org.drinkless.tdlib.TdApi
import java.io.File
import java.io.FileInputStream
import java.util.zip.GZIPInputStream

class FileCopyCallback(private val fileId: Int?,
                       private val destination: File,
                       private val message: TdApi.Message,
                       private val telegramService: TelegramManager,
                       private val chatId: Long) : (TdApi.Object) -> Unit {
    override fun invoke(obj: TdApi.Object) {
        if (obj is TdApi.File) {
            // Results for files that are still downloading are ignored, and no copy is made for
            // them.
            if (obj.local.isDownloadingCompleted) {
                AppUtils.logDebug("Telegram.syncChat", "Copying file $fileId to ${destination.path}")
                FileInputStream(obj.local.path).use { input ->
                    destination.outputStream().use { os ->
                        // TGS stickers are stored gzip-compressed
                        val gzipped = (message.content as? TdApi.MessageSticker)?.sticker?.format is TdApi.StickerFormatTgs ||
                                (message.content as? TdApi.MessageAnimatedEmoji)?.animatedEmoji?.sticker?.format is TdApi.StickerFormatTgs
                        // Stickers and animated emoji in TGS format are decompressed so the
                        // destination holds plain data; all other content is copied byte for byte.
                        if (gzipped) {
                            StreamUtils.copy(GZIPInputStream(input), os)
                        } else {
                            StreamUtils.copy(input, os)
                        }
                        // The notification runs inside both use blocks, after the copy ends but
                        // before the streams close.
                        telegramService.app.contentResolver.notifyChange(
                            ContentUris.withAppendedId(Provider.MESSAGES_URI, chatId), null)
                    }
                }
            }
        }
    }
}
