/*
 * Logs exceptions raised inside the TDLib client and tags them by kind: 0 marks update failures,
 * and any other value marks a general failure.
 */
package app.telegram

import com.soltetix.messenger.AppUtils
import org.drinkless.tdlib.Client

class ClientExceptionHandler(private val telegramService: TelegramManager, private val kind: Int) : Client.ExceptionHandler {
    override fun onException(e: Throwable) {
        when (kind) {
            0 -> AppUtils.logException("Telegram.onUpdateException", e)
            else -> AppUtils.logException("Telegram.onException", e)
        }
    }
}
