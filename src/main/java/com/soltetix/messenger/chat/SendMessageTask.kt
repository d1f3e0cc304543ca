package com.soltetix.messenger.chat

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage
import java.io.File

/**
 * Receivers for the PendingIntents of a sent message. The intent data is the message Uri in the
 * own provider, which passes type and status on to the system SMS or MMS row.
 */
object SendMessageTask {

    /** Marks the message sent (type 2), or failed (type 5, status 64) on an error result. */
    class MessageSentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val uri = intent.data ?: return
            val values = ContentValues(2)
            if (resultCode == Activity.RESULT_OK) {
                values.put("type", 2)
            } else {
                values.put("type", 5)
                values.put("status", 64)
            }
            context.contentResolver.update(uri, values, null, null)
            // An MMS send hands its PDU over in a cache file, which is no longer needed.
            intent.getStringExtra("file")?.let { File(it).delete() }
        }
    }

    /** Stores the delivery status of the report: 0 complete, 32 pending, 64 failed. */
    class MessageDeliveredReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val uri = intent.data ?: return
            val pdu = intent.getByteArrayExtra("pdu") ?: return
            val report = SmsMessage.createFromPdu(pdu, intent.getStringExtra("format")) ?: return
            val status = report.status
            val values = ContentValues(1)
            values.put("status", if (status >= 64) 64 else if (status >= 32) 32 else 0)
            context.contentResolver.update(uri, values, null, null)
        }
    }
}
