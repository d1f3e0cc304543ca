package airchat

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.Telephony
import app.notify.MessageHelper
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.airmsg.AirMsgChatActivity
import com.soltetix.messenger.db.Provider
import ezvcard.Ezvcard
import java.io.File
import java.io.IOException

/**
 * Sends an attachment to the connected AirMsg peer, in the background, and stores it as a sent
 * message of that chat (transport 3, the file under filesDir like a received one). Returns the
 * new row's Uri, or null when no session is open or the link failed.
 */
class AirMsgSendTask(
    private val mimeType: String,
    private val activity: AirMsgChatActivity,
    private val fileName: String?,
    private val data: ByteArray
) : () -> Any? {

    override fun invoke(): Uri? {
        val app = AppUtils.getApp(activity)
        val manager = app.airMsg
        val session = manager.pendingSession
        val peer = manager.connectedPeer
        if (session == null || peer == null) return null
        try {
            session.sendFile(fileName, mimeType, data)
        } catch (e: IOException) {
            AppUtils.logException("AirMsgSendTask.send", e)
            session.disconnect()
            return null
        }
        // As on the receiving side, a vCard's formatted name becomes the message text.
        val isVCard = mimeType.lowercase() == "text/x-vcard" || mimeType.lowercase() == "text/vcard"
        val body = if (isVCard) runCatching { Ezvcard.parse(String(data, Charsets.UTF_8)).first()?.formattedName?.value }.getOrNull() else null
        val address = peer.toString()
        val threadId = MessageHelper.getThreadIdForNumber(app, address)
        val values = ContentValues(8)
        values.put(Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT)
        values.put(Telephony.TextBasedSmsColumns.READ, 1)
        values.put(Telephony.TextBasedSmsColumns.ADDRESS, address)
        values.put(Telephony.TextBasedSmsColumns.BODY, body)
        values.put(Telephony.TextBasedSmsColumns.DATE, System.currentTimeMillis())
        values.put("transport_type", 3)
        values.put("mms_type", mimeType)
        val uri = app.contentResolver.insert(ContentUris.withAppendedId(Provider.THREAD_MESSAGES_URI, threadId), values)
        val id = uri?.lastPathSegment?.toLongOrNull() ?: return uri
        File(app.filesDir, MessageHelper.getMmsFileName(id)).writeBytes(data)
        return uri
    }
}
