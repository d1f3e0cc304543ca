/*
 * Continues a send once a private chat has been created: a Chat result passes the message on to
 * sendMessageContent, and any other result logs the failure and reports it on the main thread.
 */
package app.telegram

import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.emoji.picker.CallbackRunnable
import com.soltetix.messenger.AppUtils
import org.drinkless.tdlib.TdApi

class PrivateChatCallback(private val telegramService: TelegramManager,
                          private val chatId: Long?,
                          private val phoneNumber: String,
                          private val userId: Long,
                          private val text: String?,
                          private val caption: String?,
                          private val attachment: ByteArray?,
                          private val callback: (Any?, Any?) -> Any?) : (TdApi.Object) -> Unit {
    override fun invoke(obj: TdApi.Object) {
        if (obj is TdApi.Chat) {
            // chatId must be non-null at this point, or the !! operator throws.
            telegramService.sendMessageContent(chatId!!, phoneNumber,
                userId, text, caption, attachment, callback)
        } else {
            AppUtils.logDebug("Telegram.sendMessage", "Failed createPrivateChat $obj")
            // The failure code here is 1, which differs from the 0 that MessageSentCallback posts
            // for a failed send.
            Handler(Looper.getMainLooper()).post(CallbackRunnable(callback, 1))
        }
    }
}
