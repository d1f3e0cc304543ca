/*
 * Stores each incoming SMS in the app's own message provider, then announces it. The bodies of all
 * PDUs from one sender are joined before anything is written. Each sender then goes through a
 * block check, a thread lookup by E.164 address and an insert under that thread. After the insert
 * come a received-count increment, a NotificationService start carrying the new row id and a local
 * broadcast carrying the thread id.
 */
package com.soltetix.messenger

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import broadcast.LocalBroadcaster
import com.soltetix.messenger.AppUtils.getApp
import com.soltetix.messenger.AppUtils.logDebug
import com.soltetix.messenger.AppUtils.logEvent
import com.soltetix.messenger.db.Provider
import app.notify.MessageHelper
import app.ui.PhoneNumberFormatter
import app.ui.PhoneNumbers

class SmsDeliverReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val pdus = (intent.extras?.get("pdus") ?: return) as Array<*>
        val messages = LinkedHashMap<String, String>()

        // message parts are joined per sender
        for (pdu in pdus) {
            // The format extra tells createFromPdu how to decode each PDU.
            val message = SmsMessage.createFromPdu(pdu as ByteArray, intent.extras?.getString("format"))
            val number = message.originatingAddress ?: continue
            // Example: two PDUs from one number with bodies "Hel" and "lo" become one entry,
            // "Hello".
            messages[number] = (messages[number] ?: "") + message.messageBody
        }

        for ((number, body) in messages) {
            val phoneUtil = PhoneNumbers.phoneUtil
            val address = PhoneNumberFormatter.formatE164(context, number)
            val appContext = context.applicationContext

            // Blocking is checked against the formatted address, and only when the
            // blocked_numbers_enabled resource is true. A blocked message is dropped without being
            // stored.
            if (appContext.resources.getBoolean(R.bool.blocked_numbers_enabled) && getApp(context).prefs.isChatBlocked(address)) {
                logDebug("SmsDeliverReceiver.onReceive", "Ignoring message from blocked number $address")
                continue
            }

            val uri = Provider.messagesUri
            val threadId = MessageHelper.getThreadIdForNumber(context, address)

            val values = ContentValues(10)
            values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
            // The raw originating number is stored, while the thread is found by its E.164 form.
            values.put(Telephony.Sms.ADDRESS, number)
            values.put(Telephony.Sms.BODY, body)
            values.put("transport_type", 0)

            // The subscription id is recorded only with more than one SIM. The subscription extra
            // is tried first; if it is missing, not a number or -1, subscription_id is used,
            // otherwise -1.
            if (getApp(context).simSubscriptions.size > 1) {
                val subId = intent.extras?.let { extras ->
                    when (val sub = extras["subscription"]) {
                        is Int -> sub.toLong()
                        is Long -> sub
                        else -> null
                    }
                }?.takeIf { it != -1L } ?: intent.extras?.let { extras ->
                    when (val subId = extras["subscription_id"]) {
                        is Int -> subId.toLong()
                        is Long -> subId
                        else -> null
                    }
                } ?: -1L

                values.put(Telephony.Sms.SUBSCRIPTION_ID, subId)
            }

            // If the insert returns no uri, this sender is skipped with no count, notification or
            // broadcast.
            val messageUri = context.contentResolver.insert(ContentUris.withAppendedId(Provider.threadMessagesUri, threadId), values) ?: continue

            logEvent(context, App.AnalyticsEvent.MessageReceived, "transport", "SMS", "type", "text/plain")

            getApp(context).prefs.let { prefs ->
                val counter = prefs.prefs.getInt("statsReceived", 0) + 1
                prefs.prefs.edit().putInt("statsReceived", counter).apply()
            }

            // The new row id is taken from the last path segment of the returned uri.
            val messageId = messageUri.lastPathSegment?.toLong()

            // A failed service start is ignored, so the broadcast below is still sent.
            try {
                val notifIntent = Intent(context, NotificationService::class.java)
                notifIntent.action = "com.soltetix.messenger.ACTION_NOTIFY_MESSAGE"
                notifIntent.putExtra("com.soltetix.messenger.EXTRA_ID", messageId)
                context.startService(notifIntent)
            } catch (ignored: Exception) {}

            LocalBroadcaster.getInstance(context).sendBroadcast(
                Intent("com.soltetix.messenger.ACTION_SMS_RECEIVED")
                    .putExtra("thread_id", threadId)
            )
        }
    }

}
