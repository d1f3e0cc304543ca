package android.support.v4.media.session

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import androidx.core.content.FileProvider
import app.db.message.Message2
import com.google.android.mms.MMSPart
import com.klinker.android.send_message.Settings
import com.klinker.android.send_message.Transaction
import com.soltetix.messenger.App
import com.soltetix.messenger.chat.SendMessageTask
import com.soltetix.messenger.db.SyncService
import java.io.File

/**
 * The app's MMS helpers, under the name its callers use, on top of android-smsmms: k stores an
 * outgoing MMS in the system MMS store, l sends a message's text and parts as an MMS.
 */
object a_2 {

    /** Stores the message in the system outbox, syncs its thread and hands the MMS Uri to [callback]. */
    @JvmStatic
    fun k(context: Context, message: Message2, callback: ((Any?) -> Any?)?): Any? {
        Transaction.settings = settingsFor(message)
        val uri = Transaction.getBytes(context, true, null, arrayOf(message.address ?: ""), partsOf(message), null).location
        SyncService.syncThread(context, message.threadId)
        callback?.invoke(uri)
        return uri
    }

    /**
     * Sends the message as an MMS through the system. The PDU goes in a cache file shared through
     * the FileProvider; SendMessageTask.MessageSentReceiver records the result on the message Uri.
     */
    @JvmStatic
    fun l(message: Message2, context: Context) {
        Transaction.settings = settingsFor(message)
        val bytes = Transaction.getBytes(context, false, null, arrayOf(message.address ?: ""), partsOf(message), null).bytes
        val file = File(context.cacheDir, "mms-${message.id}-${System.currentTimeMillis()}.dat")
        file.writeBytes(bytes)
        val contentUri = FileProvider.getUriForFile(context, "com.soltetix.hide.sms.fileprovider", file)
        val sentIntent = PendingIntent.getBroadcast(
            context, 2,
            Intent(context, SendMessageTask.MessageSentReceiver::class.java).setData(message.uri).putExtra("file", file.path),
            App.mutableFlag or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val subId = message.subId
        val smsManager = if (subId != -1 && subId != 0) SmsManager.getSmsManagerForSubscriptionId(subId) else SmsManager.getDefault()
        smsManager.sendMultimediaMessage(context, contentUri, null, null, sentIntent)
    }

    private fun settingsFor(message: Message2) = Settings().apply {
        setSubscriptionId(message.subId)
        setDeliveryReports(false)
    }

    /** The body as a text part, then each media part with its own mime type. */
    private fun partsOf(message: Message2): Array<MMSPart> {
        val parts = ArrayList<MMSPart>()
        val body = message.body
        if (!body.isNullOrEmpty()) {
            parts.add(MMSPart().apply { Name = "text"; MimeType = "text/plain"; Data = body.toByteArray() })
        }
        message.parts?.forEachIndexed { i, media ->
            parts.add(MMSPart().apply { Name = "part$i"; MimeType = media.mimeType; Data = media.data })
        }
        return parts.toTypedArray()
    }
}
