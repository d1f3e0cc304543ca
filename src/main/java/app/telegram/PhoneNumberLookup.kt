/*
 * Given the phone number behind a Telegram chat, finds the matching local thread and starts
 * importing that chat's history into it; onEmpty runs when the number is empty or no thread
 * exists.
 */
package app.telegram

import app.notify.MessageHelper
import org.drinkless.tdlib.TdApi

class PhoneNumberLookup(
    private val onEmpty: () -> Any?, private val telegramService: TelegramManager,
    private val chatId: Long, private val fromMessageId: Long, private val syncLimit: Int): (String) -> Unit {
    override fun invoke(phoneNumber: String) {
        if (phoneNumber.isEmpty()) {
            onEmpty()
            return
        }
        val threadId = MessageHelper.getThreadIdForNumber(telegramService.app, phoneNumber)
        if (threadId != 0L) {
            // Requests up to 100 messages starting at fromMessageId, with offset 0 and the
            // local-only flag off.
            telegramService.send(TdApi.GetChatHistory(chatId, fromMessageId, 0, 100, false),
                MessagesImportCallback(threadId, phoneNumber, telegramService, syncLimit, chatId, onEmpty))
        } else {
            onEmpty()
        }
    }
}
