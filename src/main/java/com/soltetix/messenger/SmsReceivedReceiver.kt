/*
 * Handles incoming SMS broadcasts, but only while the app is not the default SMS app and holds all
 * permissions. For each message in the intent, it skips senders that are blocked, normalizes the
 * address and resolves its thread. It then syncs that thread into the app's provider and takes the
 * thread's newest message as the one to announce. That message id goes to NotificationService, and
 * a local broadcast tells in-app listeners which thread changed.
 */
package com.soltetix.messenger

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import broadcast.LocalBroadcaster
import com.soltetix.messenger.db.Provider
import app.sync.MessageSyncUtils
import app.notify.MessageHelper
import app.ui.PhoneNumberFormatter

class SmsReceivedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (AppUtils.getApp(context).isDefaultSmsApp() || !AppUtils.getApp(context).hasAllPermissions()) {
            return
        }
        for (message in Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            // A message without an originating address is skipped, and the loop moves on to the
            // next one.
            val address = message.originatingAddress ?: continue
            // The blocked-number check runs only when the blocked_numbers_enabled resource is
            // true.
            if (context.resources.getBoolean(R.bool.blocked_numbers_enabled) && AppUtils.getApp(context).prefs.isChatBlocked(address)) {
                continue
            }
            val number = PhoneNumberFormatter.formatE164(context, address)
            val threadId = MessageHelper.getThreadIdForNumber(context, number)
            // The sync must finish before the query below, which reads the provider for the
            // message just received.
            MessageSyncUtils.syncThread(context, threadId)
            // Sorting by date DESC makes the first row the thread's most recent message.
            val query = context.contentResolver.query(
                    ContentUris.withAppendedId(Provider.threadMessagesUri, threadId),
                    arrayOf("_id"), null, null,
                    "date DESC")
            // A null cursor or an empty thread gives null, and then neither the notification nor
            // the broadcast is sent.
            val messageId = query?.use { cursor -> if (cursor.moveToNext()) cursor.getLong(0) else null }
            if (messageId != null) {
                AppUtils.logDebug("SmsReceivedReceiver.onReceive", "Notifying message " + messageId)
                // If starting the service throws, the error is dropped and the local broadcast
                // still goes out.
                try {
                    context.startService(Intent(context, NotificationService::class.java)
                            .setAction("com.soltetix.messenger.ACTION_NOTIFY_MESSAGE")
                            .putExtra("com.soltetix.messenger.EXTRA_ID", messageId))
                } catch (e: Exception) {
                }
                LocalBroadcaster.getInstance(context).sendBroadcast(Intent("com.soltetix.messenger.ACTION_SMS_RECEIVED").putExtra("thread_id", threadId))
            }
        }
    }
}
