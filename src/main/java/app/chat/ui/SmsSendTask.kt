/*
 * Sends one Message2 through Telegram or as SMS and reports a result code to an optional callback.
 * send() checks address and body and may unblock the chat. It then picks Telegram when Telegram is
 * configured and enabled, the message has subId -1 and its user can be messaged. Otherwise
 * sendWithSubscription() checks the default SMS role and the SIM, then hands the message to
 * InsertSmsTask, whose SendCallback later calls sendParts() with the stored row's Uri.
 * processMessage() resends a row already in the provider according to its transport type.
 */
package app.chat.ui

import android.app.PendingIntent
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.media.session.a_2
import android.telephony.SmsManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.actions.ContextTask
import app.actions.InsertSmsTask
import app.actions.MessengerCallback
import app.actions.Prefs
import app.db.message.Message2
import com.bumptech.glide.c_2
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.SendMessageTask.MessageDeliveredReceiver
import com.soltetix.messenger.chat.SendMessageTask.MessageSentReceiver
import com.soltetix.messenger.db.Provider
import java.io.File
import java.util.ArrayList
import kotlin.jvm.internal.Ref

/**
 * Result codes passed to callbacks: 0 sent or stored with its Uri, 1 not the default SMS app, 2 no
 * SIM subscription, 3 the SMS manager refused the send (the row is marked failed), 4 no address,
 * body or parts.
 */
class SmsSendTask(@JvmField val context: Context, @JvmField val message: Message2) {

    /**
     * Builds a new message with id 0 and transport type 0. A subscriptionId of -1 leaves the
     * choice of SIM to sendWithSubscription and keeps the Telegram route open.
     */
    constructor(context: Context, threadId: Long, address: String, body: String, subscriptionId: Int, timestamp: Long) :
            this(context, Message2(id = 0, body = body, threadId = threadId, address = address, date = timestamp, transportType = 0, subId = subscriptionId))

    fun sendWithSubscription(callback: ((Int, Uri?) -> Unit)?) {
        val context = context
        // If the app is not the default SMS app, the callback gets code 1 and nothing is stored.
        if (AppUtils.getApp(context).isDefaultSmsApp()) {
            // The chosen subscription is kept in an IntRef so that the same holder is passed to
            // InsertSmsTask.
            val subscriptionId = Ref.IntRef()
            val message = message
            val subId = message.subId
            // The SIM is chosen in this order: the message's own subId, then the preferred one
            // from prefs, then the first SIM. Example: subId -1, preference -1 and SIMs with ids 3
            // and 5 give 3; with no SIMs the result is code 2.
            subscriptionId.element = if (subId == -1) AppUtils.getApp(context).prefs.subscriptionId else subId
            val subscriptions = AppUtils.getApp(context).simSubscriptions
            if (subscriptionId.element == -1) {
                if (subscriptions.isEmpty()) {
                    callback?.invoke(2, null)
                    return
                }
                subscriptionId.element = subscriptions.first().subscriptionId
            }
            // A date after now marks the message as temporary. SendCallback then only runs
            // ContextTask and reports 0 with the row's Uri instead of sending parts.
            val isTemporary = System.currentTimeMillis() < message.date
            AppUtils.getApp(context).runInBackground(InsertSmsTask(this, 4, subscriptionId, isTemporary), SendCallback(isTemporary, this, callback))
            return
        }
        callback?.invoke(1, null)
    }

    fun sendParts(message: Message2, uri: Uri, callback: ((Int, Uri?) -> Unit)?) {
        // A null or empty part list ends with code 4 before anything is sent.
        val parts = SmsManager.getDefault().divideMessage(message.body)
        if (parts == null || parts.size == 0) {
            callback?.invoke(4, null)
            return
        }
        val context = context
        val sentIntents = ArrayList<PendingIntent>()
        val deliveredIntents = ArrayList<PendingIntent>()

        // Each part gets its own sent intent, and a delivered intent only while "deliveryReport"
        // is on (default true). With that preference off, the delivered list stays empty. Every
        // intent carries the row's Uri as its data.
        for (i in 0 until parts.size) {
            sentIntents.add(PendingIntent.getBroadcast(context, 1, Intent(context, MessageSentReceiver::class.java).setData(uri), App.mutableFlag))
            if (AppUtils.getApp(context).prefs.prefs.getBoolean("deliveryReport", true)) {
                deliveredIntents.add(PendingIntent.getBroadcast(context, 1, Intent(context, MessageDeliveredReceiver::class.java).setData(uri), App.mutableFlag))
            }
        }
        val i = message.subId
        // Subscription ids -1 and 0 both use the default SmsManager; any other id uses that
        // subscription's manager.
        val smsManager = if (i != -1 && i != 0) SmsManager.getSmsManagerForSubscriptionId(i) else SmsManager.getDefault()
        var ex: Exception? = null
        var statsSent = 0
        var prefs: Prefs? = null
        try {
            smsManager.sendMultipartTextMessage(message.address ?: "", null, parts, sentIntents, deliveredIntents)
            AppUtils.logEvent(context, App.AnalyticsEvent.MessageSent, "transport", "SMS", "type", "text/plain")
            prefs = AppUtils.getApp(context).prefs
        } catch (e: Exception) {
            ex = e
            // No sent report comes for a send that threw, so the row is marked failed here.
            context.contentResolver.update(uri, ContentValues(2).apply { put("type", 5); put("status", 64) }, null, null)
        }
        val sendFailed = ex != null
        // Counters and the sent broadcast happen only if sending did not throw. Any exception is
        // logged; the callback receives 3 when sending threw, else 0, with the Uri.
        if (ex == null) {
            val p = prefs!!.prefs
            try {
                // statsSent is raised by one from its stored value. statsSent_v314 is then written
                // as prefs.statsSent plus one, read after the first counter has been stored.
                statsSent = p.getInt("statsSent", 0) + 1
                p.edit().putInt("statsSent", statsSent).apply()
                statsSent = AppUtils.getApp(context).prefs.statsSent
                statsSent += 1
                AppUtils.getApp(context).prefs.prefs.edit().putInt("statsSent_v314", statsSent).apply()
                // The local broadcast carries the sent body as EXTRA_TEXT.
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                    Intent("com.soltetix.messenger.ACTION_SMS_SENT").putExtra(
                        "android.intent.extra.TEXT", message.body
                    )
                )
            } catch (e1: Exception) {
                ex = e1
            }
        }
        ex?.run { AppUtils.logException("SendMessageTask.sendSms", this) }
        // Deletion is scheduled whether or not the send threw, using the row id parsed from the
        // Uri's last segment.
        AppUtils.getApp(context).secretChat.scheduleMessageDelete(message.threadId, ContentUris.parseId(uri))
        callback?.invoke(if (sendFailed) 3 else 0, uri)
    }

    fun send(callback: ((Int, Uri?) -> Unit)?) {
        val message = message
        val address = message.address
        if (address != null) {
            val body = message.body
            if (body != null && body.length != 0) {
                val appContext = c_2.b
                // When the unblock_on_send resource is true, sending to a blocked address unblocks
                // it and notifies conversation observers.
                val unblockOnSend = appContext.resources.getBoolean(R.bool.unblock_on_send)
                val context = context
                if (unblockOnSend) {
                    if (AppUtils.getApp(context).prefs.isChatBlocked(address)) {
                        AppUtils.getApp(context).prefs.setChatBlocked(address, false)
                        context.contentResolver.notifyChange(Provider.CONVERSATIONS_URI, null)
                    }
                }
                // Telegram is tried only for subId -1, so an explicit subscription always goes to
                // SMS. A thread with no Telegram user, a user id of 0, or a user who cannot be
                // messaged also falls back to SMS.
                if (AppUtils.getApp(context).telegram.isConfigured && AppUtils.getApp(context).isTelegramEnabled() && message.subId == -1) {
                    val telegram = AppUtils.getApp(context).telegram
                    val threadId = message.threadId
                    val user = telegram.getUser(threadId)
                    if (user != null && user.userId != 0L
                        && AppUtils.getApp(context).telegram.canMessage(user.userId)
                    ) {
                        val date = message.date
                        // Messages dated in the future are only stored for later delivery
                        if (date > System.currentTimeMillis()) {
                            // The future-dated row is written with type 6, status 32 and transport
                            // type 4. processMessage later treats transport type 4 as a Telegram
                            // resend.
                            val values = ContentValues(10)
                            values.put("type", 6)
                            values.put("status", 32)
                            values.put("address", message.address)
                            values.put("date", date)
                            values.put("body", message.body)
                            values.put("transport_type", 4)
                            val uri = context.contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, threadId), values)
                            val lastPathSegment = uri?.lastPathSegment
                            // A missing path segment gives id 0, and then no media file is
                            // written.
                            val messageId = if (lastPathSegment != null) lastPathSegment.toLong() else 0L
                            val media = message.media
                            if (media != null && !media.isEmpty() && messageId != 0L) {
                                val file = File(context.filesDir, "telegram$messageId.mms")
                                // Only the first media part's bytes are saved, to telegram<id>.mms
                                // in the app's files directory. A null first part writes an empty
                                // file.
                                file.writeBytes(message.media?.firstOrNull()?.data ?: ByteArray(0))
                            }
                            context.contentResolver.notifyChange(Provider.CONVERSATIONS_URI, null)
                            context.contentResolver.notifyChange(ContentUris.withAppendedId(Provider.threadUri, threadId), null)
                            AppUtils.getApp(context).runInBackground(ContextTask(context, 0), null)
                            callback?.invoke(0, uri)
                            return
                        }
                        // The result is reported through SendResultCallback, so this path returns
                        // without calling the callback itself.
                        AppUtils.getApp(context).telegram.sendMessage(
                            user.userId,
                            address,
                            message.threadId,
                            message.body,
                            null,
                            null,
                            SendResultCallback(2, this, callback)
                        )
                        return
                    }
                    sendWithSubscription(callback)
                    return
                }
                sendWithSubscription(callback)
                return
            }
        }
        // A missing address or an empty body both end with code 4.
        callback?.invoke(4, null)
    }

    companion object {
        @JvmStatic
        fun processMessage(task: SmsSendTask) {
            val message = task.message
            val context = task.context
            // Rows with a messageId of 0 are left untouched.
            if (message.messageId == 0L) {
                return
            }
            val transportType = message.transportType
            if (transportType == 0) {
                // For SMS, the row's date is reset to now and its status set to 32 before its
                // parts are sent again with no callback.
                val values = ContentValues(2)
                values.put("date", System.currentTimeMillis())
                values.put("status", 32)
                context.contentResolver.update(message.uri, values, null, null)
                task.sendParts(message, message.uri, null)
            } else {
                if (transportType == 1) {
                    message.loadParts(context, false)
                    a_2.l(message, context)
                } else if (transportType == 4) {
                    message.loadParts(context, false)
                    val telegram = AppUtils.getApp(context).telegram
                    val address = message.address
                    if (telegram.isConfigured && address != null) {
                        // The parts are loaded before the stored row and its media file are
                        // deleted; the send stores the message again.
                        context.contentResolver.delete(message.uri, null, null)
                        telegram.findUserId(address, address) { MessengerCallback(13, telegram, task).invoke(it) }
                    } else {
                        // Not sent: marked failed, so the hourly check falls back to SMS.
                        context.contentResolver.update(message.uri, ContentValues(1).apply { put("status", 64) }, null, null)
                    }
                }
            }
        }
    }
}
