/*
 * Saves an incoming file message from the connected peer as an unread inbox row, moves the
 * received file into app storage, then announces the message. The callback reads connectedPeer
 * from the shared manager, so nothing is stored until a peer has been set. The row id returned by
 * the provider insert names the stored file, so the insert must happen before the move. The
 * notification and the broadcast come last, so listeners see both the row and the file.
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
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class AirMsgMultimediaCallback(private val manager: AirMsgManager) : (String?, File, String?) -> Unit {

    override fun invoke(text: String?, file: File, mime: String?) {
        AppUtils.logDebug("AirMsgManager.onMultimediaReceived", "AIRMSG Received $mime $file")
        // Without a connected peer the message is dropped and the received file is left where it
        // is.
        val peer = this.manager.connectedPeer ?: return
        AppUtils.logDebug("AirMsgManager.onMultimediaReceived", "AIRMSG Received from $peer")

        val address = peer.toString()
        val threadId = MessageHelper.getThreadIdForNumber(this.manager.app, address)

        val cv = ContentValues(10)
        cv.put(Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX)
        cv.put(Telephony.TextBasedSmsColumns.READ, 0)
        cv.put(Telephony.TextBasedSmsColumns.ADDRESS, peer.toString())
        cv.put(Telephony.TextBasedSmsColumns.BODY, text)
        cv.put("transport_type", 3)
        cv.put("mms_type", mime)

        val uri = this.manager.app.contentResolver.insert(ContentUris.withAppendedId(Provider.THREAD_MESSAGES_URI, threadId), cv)
        AppUtils.logDebug("AirMsgManager.onMultimediaReceived", "AIRMSG Message saved as " + uri)

        // The new row id is read from the last segment of the returned URI. A null URI gives 0,
        // and a non-numeric segment throws NumberFormatException.
        val id = uri?.lastPathSegment?.toLong() ?: 0L
        val targetFile = File(this.manager.app.filesDir, MessageHelper.getMmsFileName(id))
        // Fall back to copy-and-delete when a plain rename is not possible
        if (!file.renameTo(targetFile)) {
            if (!file.exists()) {
                throw NoSuchFileException(file, null, "The source file doesn't exist.")
            }
            // Any existing destination is deleted before copying; if that delete fails, the method
            // throws instead of writing.
            if (targetFile.exists() && !targetFile.delete()) {
                throw NoSuchFileException(file, targetFile, "Tried to overwrite the destination, but failed to delete it.")
            }
            if (!file.isDirectory) {
                targetFile.parentFile?.mkdirs()
                FileInputStream(file).use { input ->
                    FileOutputStream(targetFile).use { output ->
                        input.copyTo(output)
                    }
                }
            } else if (!targetFile.mkdirs()) {
                throw FileSystemException(file, targetFile, "Failed to create target directory.")
            }
            // The source is deleted only after the copy, so a failed copy throws and leaves the
            // original in place.
            file.delete()
        }
        this.manager.app.startService(Intent(this.manager.app, NotificationService::class.java)
                .setAction("com.soltetix.messenger.ACTION_NOTIFY_MESSAGE")
                .putExtra("com.soltetix.messenger.EXTRA_ID", id))
        LocalBroadcastManager.getInstance(this.manager.app).sendBroadcast(Intent(
                "com.soltetix.messenger.ACTION_SMS_RECEIVED")
                .putExtra("thread_id", threadId))
    }
}
