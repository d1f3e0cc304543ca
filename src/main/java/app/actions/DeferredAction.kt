package app.actions

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import app.db.message.Message2
import app.notify.MessageHelper
import app.wifidirect.WifiDirectManager
import app.wifidirect.WifiDirectState
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.PduPersister
import com.google.android.mms.pdu_alt.RetrieveConf
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.WapDeliverReceiver
import com.soltetix.messenger.db.SyncService
import java.io.File

/**
 * Work that runs after something else finished, chosen by kind:
 * 1, the (receiver, context, intent) form, in the background: an MMS download ended
 * (MultiActionReceiver type 1). The downloaded message (the file named by "filePath") goes into the
 * system MMS inbox in place of its notification ("notificationIndUri"), the thread is synced into
 * the app's store, the network is told it was retrieved, and the stored Message2 is the result (null when the download failed: the
 * pending row is then marked failed) |
 * 3 (manager, the state it had) discovery stopped after the Wi-Fi Direct group was lost: back to
 * searching for peers.
 */
class DeferredAction(val kind: Int, val target: Any?, val second: Any?, val third: Any?) : () -> Any? {

    constructor(kind: Int, manager: WifiDirectManager, state: WifiDirectState) : this(kind, manager, state, null)

    constructor(receiver: WapDeliverReceiver, context: Context, intent: Intent) : this(1, receiver, context, intent)

    override fun invoke(): Any? {
        when (kind) {
            1 -> return storeDownloadedMms(second as Context, third as Intent)
            3 -> {
                val manager = target as WifiDirectManager
                AppUtils.logDebug("WifiDirectManager.networkLost", "INFO: Group lost in state $second, discovering again")
                manager.rediscover()
            }
        }
        return Unit
    }

    private fun storeDownloadedMms(context: Context, intent: Intent): Message2? {
        val path = intent.getStringExtra("filePath")
        val location = intent.getStringExtra("locationUrl")
        val file = if (path != null) File(path) else null
        try {
            val data = file?.takeIf { it.exists() }?.readBytes()
            val pdu = if (data != null && data.isNotEmpty()) PduParser(data, true).parse() else null
            if (pdu !is RetrieveConf) {
                AppUtils.logDebug("WapDeliverReceiver.downloaded", "MMS download failed from $location")
                WapDeliverReceiver.markPendingMessageError(context, location)
                return null
            }
            val uri: Uri = PduPersister.getPduPersister(context)
                .persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, true, true, null, SmsManager.getDefaultSmsSubscriptionId())
                ?: return null
            // The notification that announced the message is replaced by the message itself.
            intent.getParcelableExtra<Uri>("notificationIndUri")?.let { context.contentResolver.delete(it, null, null) }
            // A download that the push started is acknowledged to the network (NotifyResp.ind, retrieved).
            if (intent.getBooleanExtra("triggerPush", false)) pdu.transactionId?.let { WapDeliverReceiver.wapNotifyResp(context, it) }
            val threadId = context.contentResolver.query(uri, arrayOf(Telephony.Mms.THREAD_ID), null, null, null)
                ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
            SyncService.syncThread(context, threadId)
            return MessageHelper.findBySystemId(context, 1, ContentUris.parseId(uri))
        } catch (e: Exception) {
            AppUtils.logException("WapDeliverReceiver.downloaded", e)
            WapDeliverReceiver.markPendingMessageError(context, location)
            return null
        } finally {
            file?.delete()
        }
    }
}
