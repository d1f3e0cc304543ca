package app.telegram

import app.chat.ui.ChatEventHandler
import app.util.ContextUtils
import com.soltetix.messenger.AppUtils
import org.drinkless.tdlib.TdApi
import java.io.File

/**
 * Downloads a Telegram user's profile photo, once the user's phone number is known, into the
 * avatar file of that number, where the conversation lists look for a contact's picture.
 */
class ContentFetcher(
    private val telegram: TelegramManager,
    private val fileId: Int,
    private val update: TdApi.UpdateUserFullInfo
) : (String) -> Unit {
    override fun invoke(phoneNumber: String) {
        if (phoneNumber.isEmpty()) return
        AppUtils.logDebug("Telegram.onUpdate", "Fetching the photo of user ${update.userId}")
        val file = File(telegram.app.filesDir, ContextUtils.avatarFileName(phoneNumber))
        telegram.send(TdApi.DownloadFile(fileId, 1, 0, 0, true), ChatEventHandler(file, fileId))
    }
}
