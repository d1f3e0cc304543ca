/*
 * Handles two kinds of events from the manager: recording which peer is connected, and saving an
 * incoming text from that peer as an unread inbox message. The text path depends on the kind-0
 * path having set connectedPeer first, since without it the text is dropped. After the insert, the
 * notification service gets the new row id and a local broadcast carries the thread id.
 */
package app.wifidirect

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.provider.Telephony
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.NotificationService
import com.soltetix.messenger.db.Provider
import app.notify.MessageHelper

class AirMsgTextCallback(private val manager: AirMsgManager, private val kind: Int) : (Any?) -> Unit {

    // kind 0 stores the connected peer, any other kind handles an incoming text
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // A value of any other type makes this cast throw, so each callback instance must
                // only receive the type its kind expects.
                manager.connectedPeer = value as AirMsgPeer
                manager.setStatus(3)
            }
            else -> {
                val text = value as String
                AppUtils.logDebug("AirMsgManager.onTextReceived", "AIRMSG Received $text")
                val peer = this.manager.connectedPeer ?: return
                AppUtils.logDebug("AirMsgManager.onTextReceived", "AIRMSG Received from $peer")

                val address = peer.toString()
                // The full toString form of the peer, not just its token, is used as the address
                // for the thread lookup and for the stored row.
                val threadId = MessageHelper.getThreadIdForNumber(this.manager.app, address)

                val cv = ContentValues(10)
                cv.put(Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX)
                cv.put(Telephony.TextBasedSmsColumns.READ, 0)
                cv.put(Telephony.TextBasedSmsColumns.ADDRESS, peer.toString())
                cv.put(Telephony.TextBasedSmsColumns.BODY, text)
                cv.put("transport_type", 3)

                val uri = this.manager.app.contentResolver.insert(ContentUris.withAppendedId(Provider.THREAD_MESSAGES_URI, threadId), cv)
                AppUtils.logDebug("AirMsgManager.onTextReceived", "AIRMSG Message saved as " + uri)

                // As in the file path, a null insert result gives id 0, and a non-numeric last
                // segment throws.
                val id = uri?.lastPathSegment?.toLong() ?: 0L
                this.manager.app.startService(Intent(this.manager.app, NotificationService::class.java)
                        .setAction("com.soltetix.messenger.ACTION_NOTIFY_MESSAGE")
                        .putExtra("com.soltetix.messenger.EXTRA_ID", id))
                LocalBroadcastManager.getInstance(this.manager.app).sendBroadcast(Intent(
                        "com.soltetix.messenger.ACTION_SMS_RECEIVED")
                        .putExtra("thread_id", threadId))
            }
        }
    }
}
