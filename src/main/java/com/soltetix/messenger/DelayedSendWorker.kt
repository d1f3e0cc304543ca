/*
 * Worker that sends scheduled messages whose time has come and resolves transports still pending
 * after an hour. It then schedules its own next run. Due scheduled items get type 2 and go to
 * SmsSendTask. For stale pending items, when the app is the default SMS app, the original row is
 * deleted and resent as SMS or MMS, or marked status 64 for lottie and video. Otherwise they are
 * simply marked status 64. Whatever is left in either list sets the next run time.
 */
package com.soltetix.messenger

import android.content.Context
import android.content.ContentUris
import android.content.ContentValues
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.chat.ui.SmsSendTask
import app.media2.MediaUtils
import com.soltetix.messenger.db.Provider

class DelayedSendWorker(context: Context, params: WorkerParameters) :
    Worker(context, params)
{
    override fun doWork(): Result
    {
        // Check for delayed messages
        val delayed = MediaUtils.queryType6Items(applicationContext)
        // Takes items from the front and stops at the first one not yet due, so the list must be
        // in ascending date order. The remaining items feed the next-run calculation below.
        while (delayed.isNotEmpty() && delayed.first().date <= System.currentTimeMillis()) {
            val delayedMessage = delayed.removeAt(0)

            val values = ContentValues()
            // The row's type is switched to 2 in the provider before the send task runs.
            values.put("type", 2)

            applicationContext
                .contentResolver
                .update(delayedMessage.uri, values, null, null)

            SmsSendTask.processMessage(SmsSendTask(applicationContext, delayedMessage))
        }

        // Handle queued messages that have been pending for at least an hour
        val failed = MediaUtils.queryFailedTransports(applicationContext)
        // 3600000 ms is one hour. An item dated t is handled once the current time is at least t +
        // 3600000.
        while (failed.isNotEmpty() && (System.currentTimeMillis() - failed.first().date >= 3600000L)) {
            var delayedMessage = failed.removeAt(0)

            if (AppUtils.getApp(applicationContext).isDefaultSmsApp()) {
                // Parts must be loaded before the delete below, because the branch choice and the
                // logs read them.
                delayedMessage.loadParts(applicationContext, false)

                // The original row is removed, with deleteForEveryone set, before any fallback
                // send creates its replacement.
                applicationContext
                    .contentResolver
                    .delete(ContentUris.withAppendedId(Provider.Companion.MESSAGES, delayedMessage.messageId)
                        .buildUpon()
                        .appendQueryParameter("deleteForEveryone", "true")
                        .build(), null, null)

                // With no parts, the body goes out as plain SMS. A missing address or body becomes
                // an empty string.
                if (delayedMessage.parts.isNullOrEmpty()) {
                    AppUtils.logDebug("DelayedSendWorker.sendPastDueTelegramMessage", "Falling back to SMS for message " + delayedMessage.address + ": " + delayedMessage.body)
                    SmsSendTask(applicationContext,
                        delayedMessage.threadId,
                        delayedMessage.address ?: "",
                        delayedMessage.body ?: "",
                        delayedMessage.subId,
                        0L
                    ).sendWithSubscription(null)
                }
                else if ((delayedMessage.mimeType == "application/json+lottie") || delayedMessage.mimeType?.startsWith("video/") == true) {
                    // Lottie and video items are not resent. They are only marked status 64.
                    AppUtils.logDebug("DelayedSendWorker.sendPastDueTelegramMessage", "Marking unsupported media message to " + delayedMessage.address + " (" + delayedMessage.parts!!.first().mimeType + ") as failed")
                    val values = ContentValues()
                    values.put("status", 64)
                    applicationContext
                        .contentResolver
                        .update(ContentUris.withAppendedId(Provider.Companion.MESSAGES, delayedMessage.messageId), values, null, null)
                }
                else {
                    // Other media go through a_2.k and then a_2.l, in that order.
                    AppUtils.logDebug("DelayedSendWorker.sendPastDueTelegramMessage", "Falling back to MMS for message to " + delayedMessage.address + " (" + delayedMessage.parts!!.first().mimeType + ")")
                    android.support.v4.media.session.a_2.k(applicationContext, delayedMessage, null)
                    android.support.v4.media.session.a_2.l(delayedMessage, applicationContext)
                }

                // Logged for every stale item handled as the default app, whichever branch ran.
                AppUtils.logEvent(applicationContext, App.AnalyticsEvent.TelegramFallback)
            }
            else {
                val values = ContentValues()
                values.put("status", 64)
                applicationContext
                    .contentResolver
                    .update(ContentUris.withAppendedId(Provider.Companion.MESSAGES, delayedMessage.messageId), values, null, null)
            }
        }

        // Determine when the next message is due
        var nextSend: Long = 0L
        if (delayed.isNotEmpty())
            nextSend = delayed.first().date
        // The next run is the earlier of the first scheduled date and the first pending date plus
        // an hour. For example, with a scheduled item at 5000 and a pending item at 1000, 3601000
        // is not below 5000, so the next run is 5000.
        if (failed.isNotEmpty() && ((nextSend == 0L) || (failed.first().date + 3600000L) < nextSend))
            nextSend = failed.first().date + 60 * 60 * 1000

        // Zero means both lists are empty, so no further run is scheduled.
        if (nextSend != 0L) {
            App.scheduleDelayedSend(AppUtils.getApp(applicationContext), nextSend)
        }

        return Result.success()
    }
}
