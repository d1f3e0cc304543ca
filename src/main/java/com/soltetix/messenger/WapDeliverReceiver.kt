/*
 * Receives WAP push deliveries that carry MMS notifications and keeps the broadcast alive with
 * goAsync while a partial wake lock is held. On a background thread, the push PDU is parsed by
 * WapParser and passed through Messenger to ActionTask. The completion block then releases the
 * wake lock and finishes the pending broadcast result. The companion sends the NotifyResp.ind
 * reply through a temporary file and SmsManager; NotifyRespSentReceiver deletes that file once the
 * send reports back. The companion also holds lookups on the MMS provider by content location and
 * message id.
 */
package com.soltetix.messenger

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Telephony.Mms
import android.provider.Telephony.MmsSms
import android.telephony.SmsManager
import app.actions.ActionTask
import androidx.core.content.FileProvider
import com.google.android.mms.MmsException
import com.google.android.mms.pdu_alt.NotifyRespInd
import com.google.android.mms.pdu_alt.PduComposer
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.util_alt.SqliteWrapper
import strings.PhoneRegionUtil
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class WapDeliverReceiver : BroadcastReceiver() {
    /**
     * Held from onReceive until the background completion block releases it.
     */
    var wakeLock: PowerManager.WakeLock? = null

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action or MIME type is ignored before a wake lock is taken.
        if ("android.provider.Telephony.WAP_PUSH_DELIVER" != intent.action || "application/vnd.wap.mms-message" != intent.type) {
            return
        }
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.packageName + ":MMS").also { wakeLock = it }?.acquire(60 * 1000L)
        // The wake lock above is acquired with a 60-second timeout, so it lapses on its own if
        // completion is late. result.finish() in the completion block ends the async broadcast.
        val result = goAsync()
        App.runInBackground({
            val messenger = Messenger(context)
            try {
                // Any exception while parsing the "data" extra is logged, and the work ends
                // without creating an ActionTask.
                messenger.transaction = WapParser.getFromPdu(AppUtils.getApp(context), intent.getByteArrayExtra("data"))
            } catch (e: Exception) {
                AppUtils.logException("WapDeliverReceiver.wapPushReceived", e)
                return@runInBackground null
            }
            messenger.startHandling()
        }, {
            // Clearing the field after release keeps a later completion from releasing the same
            // lock twice.
            wakeLock?.let {
                it.release()
                wakeLock = null
            }
            result.finish()
        })
    }

    /**
     * Hands one WAP push to ActionTask kind 0, which stores it and starts the MMS download; the
     * download result comes back to this receiver.
     */
    inner class Messenger(val context: Context) {
        /** The push's PDU, as WapParser read it. */
        var transaction: ByteArray? = null

        /**
         * Runs ActionTask kind 0, passing this receiver and the PDU under the "data" extra.
         */
        fun startHandling() = ActionTask(this@WapDeliverReceiver, 0, context, Intent().putExtra("data", transaction)).invoke()
    }

    /**
     * Target of the PendingIntent from wapNotifyResp. A result other than RESULT_OK is logged, and
     * the temporary file is deleted either way.
     */
    class NotifyRespSentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (resultCode != Activity.RESULT_OK) {
                AppUtils.logException("WapDeliverReceiver.NotifyRespSentReceiver", Exception("MMS NotifyResp.ind send failed: $resultCode)"))
            }
            // When the filePath extra is missing, nothing is deleted.
            intent.getStringExtra("filePath")?.let { File(it).delete() }
        }
    }

    companion object {
        // Writes a NotifyResp.ind PDU to a temporary file and sends it; the file is deleted by NotifyRespSentReceiver
        @JvmStatic
        fun wapNotifyResp(context: Context, pdu: ByteArray) {
            try {
                // The pdu argument goes in the transaction-id slot, with the current MMS version
                // and the retrieved status.
                val notifyResp = NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION, pdu, PduHeaders.STATUS_RETRIEVED)
                // The file goes into filesDir/images, which is created if it is missing, under a
                // random UUID name with a .dat suffix.
                val file = File(File(context.filesDir, "images").also { if (!it.exists()) it.mkdirs() }, "${UUID.randomUUID()}${".dat".let { if (PhoneRegionUtil.startsWith(it, ".")) it else ".$it" }}")
                val bytes = PduComposer(context, notifyResp).make()
                BufferedOutputStream(FileOutputStream(file)).use { output ->
                    output.write(bytes)
                    output.flush()
                }
                // A FileProvider URI lets the system MMS service read the file. The authority must
                // match a provider declared in the manifest.
                val message = FileProvider.getUriForFile(context, "com.soltetix.hide.sms.fileprovider", file)
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
                val flags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                val pending = PendingIntent.getBroadcast(context, 0, Intent(context, NotifyRespSentReceiver::class.java).putExtra("filePath", file.path), flags)
                // A null location URL and null config overrides leave the MMSC address and
                // settings to the platform.
                SmsManager.getDefault().sendMultimediaMessage(context, message, null, null, pending)
            } catch (e: MmsException) {
                AppUtils.logException("WapDeliverReceiver.wapNotifyResp", e)
            } catch (e: IOException) {
                AppUtils.logException("WapDeliverReceiver.wapNotifyResp", e)
            }
        }

        @JvmStatic
        fun hasMmsWithContentLocation(context: Context, contentLocation: String?): Boolean {
            // True when at least one MMS row has this content location. A null cursor gives false.
            SqliteWrapper.query(context, context.contentResolver, Mms.CONTENT_URI, arrayOf(Mms._ID), Mms.CONTENT_LOCATION + " = ?", arrayOf(contentLocation), null).use {
                return it != null && it.count > 0
            }
        }

        @JvmStatic
        fun getContentLocation(context: Context, uri: Uri?): String? {
            // Returns the first row's content location, or null when the cursor is null or empty.
            SqliteWrapper.query(context, context.contentResolver, uri, arrayOf(Mms.CONTENT_LOCATION, Mms.LOCKED), null, null, null).use { cursor ->
                return if (cursor != null && cursor.moveToNext()) cursor.getString(0) else null
            }
        }

        @JvmStatic
        fun getMmsIdByMessageId(context: Context, messageId: String?): Long? {
            // Returns the _id of the first MMS with this Message-ID. It returns null when there is
            // no cursor, no row, or no _id column.
            SqliteWrapper.query(context, context.contentResolver, Mms.CONTENT_URI, arrayOf(Mms._ID), Mms.MESSAGE_ID + " = ?", arrayOf(messageId), null).use { c ->
                if (c != null) {
                    if (!c.moveToFirst()) return null
                    val index = c.getColumnIndex(Mms._ID)
                    return if (index != -1) c.getLong(index) else null
                }
            }
            return null
        }

        @JvmStatic
        fun markPendingMessageError(context: Context, contentLocation: String?) {
            // Finds the MMS id the same way as getMmsIdByMessageId, but matches on content
            // location.
            val id = SqliteWrapper.query(context, context.contentResolver, Mms.CONTENT_URI, arrayOf(Mms._ID), Mms.CONTENT_LOCATION + " = ?", arrayOf(contentLocation), null).use { c ->
                if (c != null) {
                    if (!c.moveToFirst()) return@use null
                    val index = c.getColumnIndex(Mms._ID)
                    return@use if (index != -1) c.getLong(index) else null
                }
                null
            }
            if (id != null) {
                // Asks the pending-messages table for entries with protocol mms that belong to
                // this message id.
                val uri = MmsSms.PendingMessages.CONTENT_URI.buildUpon().appendQueryParameter("protocol", "mms").appendQueryParameter("message", id.toString()).build()
                SqliteWrapper.query(context, context.contentResolver, uri, null, null, null, null).use { cursor ->
                    if (cursor != null && cursor.count == 1 && cursor.moveToFirst()) {
                        SqliteWrapper.update(context, context.contentResolver, MmsSms.PendingMessages.CONTENT_URI, ContentValues().apply { put(MmsSms.PendingMessages.ERROR_TYPE, 12) }, MmsSms.PendingMessages._ID + "=" + cursor.getLong(cursor.getColumnIndexOrThrow(MmsSms.PendingMessages._ID)), null)
                    }
                }
            }
        }

        // The lookups under the names ActionTask uses
        @JvmStatic
        fun isDuplicate(context: Context, contentLocation: String?) = hasMmsWithContentLocation(context, contentLocation)

        /**
         * Same lookup as getMmsIdByMessageId.
         */
        @JvmStatic
        fun findMessageId(context: Context, messageId: String?) = getMmsIdByMessageId(context, messageId)

        /**
         * Returns the thread id through getThreadIdByMessageId.
         */
        @JvmStatic
        fun findTransaction(context: Context, messageId: String?) = getThreadIdByMessageId(context, messageId)

        @JvmStatic
        fun getThreadIdByMessageId(context: Context, messageId: String?): Long {
            // Keeps only rows with message type 128. Returns the first match's thread id, or -1
            // when there is no cursor or no row.
            SqliteWrapper.query(context, context.contentResolver, Mms.CONTENT_URI, arrayOf(Mms.THREAD_ID), Mms.MESSAGE_ID + "=? AND " + Mms.MESSAGE_TYPE + "=128", arrayOf(messageId), null).use { cursor ->
                return if (cursor != null && cursor.moveToNext()) cursor.getLong(0) else -1
            }
        }
    }
}
