/*
 * Finishes a Telegram send. On a Message result it logs analytics, broadcasts a local sent event,
 * stores the message, saves any attachment bytes beside it, notifies content observers and calls
 * back on the main thread; any other result reports failure. The stored row's id ties the
 * attachment file name to the message.
 */
package app.telegram

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.actions.ContextTask
import app.emoji.picker.CallbackRunnable
import app.wifidirect.ActionRunnable
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.db.Provider
import org.drinkless.tdlib.TdApi
import java.io.File

class MessageSentCallback(private val telegramService: TelegramManager,
                          private val mimeType: String?,
                          private val text: String?,
                          private val address: String,
                          private val chatId: Long,
                          private val attachment: ByteArray?,
                          private val callback: (Any?, Any?) -> Any?) : (TdApi.Object) -> Unit {
    override fun invoke(obj: TdApi.Object) {
        if (obj is TdApi.Message) {
            AppUtils.logDebug("Telegram.sendMessage", "Sent $obj")
            with (telegramService) {
                AppUtils.logEvent(app, App.AnalyticsEvent.MessageSent, "transport", "Telegram", "type", mimeType ?: "text/plain")
                with (app) {
                    // A missing or text/plain MIME type counts as text and sends the SMS-sent
                    // broadcast carrying the text; any other type sends the MMS-sent broadcast
                    // with no extras.
                    if (mimeType == null || mimeType.equals("text/plain")) {
                        LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(Intent("com.soltetix.messenger.ACTION_SMS_SENT")
                                .putExtra(Intent.EXTRA_TEXT, text))
                    } else {
                        LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(Intent("com.soltetix.messenger.ACTION_MMS_SENT"))
                    }
                }
                val uri = insertMessage(obj, address, chatId, 1, false)
                // The id is the last segment of the URI path, and a null URI gives 0, in which
                // case no attachment file is written; a URI ending in 42, for example, yields
                // telegram42.mms.
                val id = uri?.lastPathSegment?.toLong() ?: 0
                if (attachment != null && id != 0L) {
                    File(telegramService.app.filesDir, "telegram$id.mms").writeBytes(attachment)
                }
                with (app) {
                    contentResolver.notifyChange(Provider.CONTENT_URI, null)
                    contentResolver.notifyChange(ContentUris.withAppendedId(Provider.MESSAGES_URI, chatId), null)
                }
                // On success, code 12 is passed to the callback on the main looper, together with
                // the message and its URI.
                Handler(Looper.getMainLooper()).post(ActionRunnable(callback, 12, obj, uri))
                // After each successful send, a background ContextTask with code 0 is queued.
                App.runInBackground(ContextTask(telegramService.app, 0), null)
            }
        } else {
            AppUtils.logDebug("Telegram.sendMessage", "Failed sendMessage $obj")
            // On failure, CallbackRunnable is posted to the main thread with code 0.
            Handler(Looper.getMainLooper()).post(CallbackRunnable(callback, 0))
        }
    }
}
