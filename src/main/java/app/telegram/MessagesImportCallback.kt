/*
 * Imports one page of chat history into a local thread and notifies observers if any row was
 * inserted. It then either requests the next page through a new phone number lookup or calls
 * onDone.
 */
package app.telegram

import android.content.ContentUris
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.db.Provider
import org.drinkless.tdlib.TdApi

class MessagesImportCallback(private val chatId: Long,
                             private val phoneNumber: String,
                             private val telegramService: TelegramManager,
                             private val limit: Int,
                             private val fromMessageId: Long,
                             private val onDone: () -> Any?) : (TdApi.Object) -> Unit {
    override fun invoke(obj: TdApi.Object) {
        if (obj is TdApi.Messages) {
            AppUtils.logDebug("Telegram.syncChat", "Importing ${obj.messages.size}/${obj.totalCount} messages to thread $chatId/${phoneNumber}")
            var count = 0
            for (message in obj.messages) {
                val uri = telegramService.insertMessage(message, phoneNumber, chatId, 1, true)
                // A null URI means the insert stored nothing, so that message is not counted.
                if (uri != null) count++
            }
            if (count > 0) {
                telegramService.app.contentResolver.notifyChange(Provider.CONTENT_URI, null)
                telegramService.app.contentResolver.notifyChange(ContentUris.withAppendedId(Provider.MESSAGES_URI, chatId), null)
            }
            // Paging continues while the page is not empty and its size plus limit is below
            // totalCount; for example, 100 messages with limit 100 and a total of 350 requests
            // more with limit 200.
            if (obj.messages.isNotEmpty() && obj.messages.size + limit < obj.totalCount) {
                // The next lookup starts from the id of this page's last message, and
                // fromMessageId fills the lookup's chat id slot.
                telegramService.requestPhoneNumber(fromMessageId, PhoneNumberLookup(onDone, telegramService, fromMessageId,
                    obj.messages[obj.messages.size - 1].id, obj.messages.size + limit))
            } else {
                onDone()
            }
        } else {
            // Any result other than Messages ends the import by calling onDone.
            onDone()
        }
    }
}
