/*
 * IntentService that handles actions sent from message notifications: show, copy OTP, mark as
 * read, reply and dismiss. The ids of messages currently notified live in
 * prefs.notificationMessageIds. Dismissal removes ids from that list and cancels the notifications
 * tagged by thread. The tag-less summary is cancelled once the list is empty. Mark as read also
 * updates the badge, clears the thread and reports Telegram messages as viewed. Reply sends an SMS
 * and then starts this service again with the mark-as-read action.
 */
package com.soltetix.messenger

import android.app.IntentService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import app.chat.ui.SmsSendTask
import app.db.message.Message2
import app.media2.MediaUtils
import app.notify.MessageHelper
import app.tasks.TaskRunnable
import com.soltetix.messenger.db.Provider
import org.drinkless.tdlib.TdApi

class NotificationService : IntentService("NotificationService")
{
    /**
     * The argument is used both as the Provider.MESSAGE id and as the notification tag. The
     * mark-as-read path passes a thread id here. With null, every tracked id is untracked and each
     * of their threads' notifications is cancelled.
     */
    fun dismissNotification(messageId: String?)
    {
        val app = AppUtils.getApp(this)
        val helper = NotificationManagerCompat.from(this)

        if (messageId != null) {
            contentResolver
                .query(ContentUris.withAppendedId(Provider.MESSAGE, messageId.toLong()),
                    arrayOf("_id"),
                    "_id IN (" + app.prefs.notificationMessageIds.joinToString() + ")",
                    null,
                    null)
                ?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        app.prefs.apply {
                            val ids = notificationMessageIds
                            if (ids.contains(id)) {
                                ids.remove(id)
                                // The list is written back after each removal, so later rows read
                                // the updated list.
                                prefs.edit().putString("notificationMessageIds", ids.joinToString(",")).apply()
                            }
                        }
                    }
                }
            // Cancelled even when the query found nothing, or when it returned null.
            helper.cancel(messageId, 1)
        }
        else {
            val messages = app.prefs.notificationMessageIds
            // The LinkedHashSet removes duplicate thread ids and keeps the query order, so each
            // thread is cancelled once.
            val threadIds: MutableSet<String> = LinkedHashSet()
            contentResolver
                .query(Provider.MESSAGES, arrayOf("DISTINCT thread_id"), "_id IN (" + messages.joinToString() + ")", null, null)
                ?.use { cursor ->
                    while (cursor.moveToNext())
                        threadIds.add(cursor.getString(cursor.getColumnIndex("thread_id")))
                }

            for (threadId in threadIds)
                helper.cancel(threadId, 1)

            for (message in messages) {
                val id = message.toLong()
                app.prefs.apply {
                    val ids = notificationMessageIds
                    if (ids.contains(id)) {
                        ids.remove(id)
                        prefs.edit().putString("notificationMessageIds", ids.joinToString(",")).apply()
                    }
                }
            }
        }

        // The tag-less id 0 notification is cancelled only when no tracked ids remain.
        if (app.prefs.notificationMessageIds.size == 0)
            helper.cancel(null, 0)
    }

    override fun onHandleIntent(intent: Intent?)
    {
        if (intent != null && intent.action != null) {
            val app = AppUtils.getApp(this)

            when (intent.action) {
                "com.soltetix.messenger.ACTION_NOTIFY_MESSAGE" -> {
                    // A missing EXTRA_ID is passed on as 0.
                    MessageHelper.notifyMessage(this, intent.getLongExtra("com.soltetix.messenger.EXTRA_ID", 0L), intent.getStringExtra("reply_text"))
                    return
                }

                "com.soltetix.messenger.ACTION_COPY_OTP", "com.soltetix.messenger.ACTION_MARK_AS_READ" -> {
                    // The OTP action copies first and then runs the same mark-as-read steps as
                    // ACTION_MARK_AS_READ.
                    if (intent.action == "com.soltetix.messenger.ACTION_COPY_OTP")
                        if (intent.hasExtra("otp")) {
                            val otp = intent.getStringExtra("otp")
                            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(otp, otp))
                            // The follow-up task is posted to the main thread because
                            // onHandleIntent runs on a worker thread.
                            Handler(Looper.getMainLooper()).post(TaskRunnable(this, 3))
                        }

                    val data = intent.data
                    if (data != null) {
                        val lastPathSegment = data.lastPathSegment
                        if (lastPathSegment != null) {
                            // A non-numeric last path segment makes toLong throw.
                            val threadId = lastPathSegment.toLong()
                            val values = ContentValues()
                            values.put("read", 1)
                            // The badge is refreshed only when at least one row actually changed.
                            if (contentResolver.update(ContentUris.withAppendedId(Provider.MESSAGE, threadId), values, null, null) > 0)
                                MessageHelper.updateBadge(this)

                            try {
                                // Any exception from clearing the thread is swallowed, so marking
                                // read continues.
                                MediaUtils.sendRemoveThreadIntent(this, threadId)
                            }
                            catch (_: Exception) {}

                            // The Telegram lookup runs only when Telegram is configured and the
                            // network is up. Otherwise only local state changes.
                            val user = if (app.telegram.isConfigured && app.isNetworkConnected) app.telegram.findUserByThreadId(threadId) else null

                            if (user != null) {
                                val messageIds: MutableList<Long> = ArrayList()
                                // Must run before dismissNotification below, which untracks these
                                // ids and would leave this query empty.
                                contentResolver
                                    .query(ContentUris.withAppendedId(Provider.MESSAGE, threadId),
                                        arrayOf("system_id"),
                                        "transport_type=4 AND _id IN (" + app.prefs.notificationMessageIds.joinToString() + ")",
                                        null,
                                        null)
                                    ?.use { cursor ->
                                        while (cursor.moveToNext())
                                            messageIds.add(cursor.getLong(0))
                                    }
                                // user.userId is used as the chat id. The collected system_id
                                // values are sent with forceRead set to true.
                                app.telegram
                                    .send(TdApi.ViewMessages(user.userId,
                                        messageIds.toLongArray(),
                                        TdApi.MessageSourceNotification(),
                                        true), null)
                            }

                            dismissNotification(threadId.toString())
                        }
                    }
                }

                "com.soltetix.messenger.ACTION_REPLY" -> {
                    // A missing cursor or row ends handling silently. A missing EXTRA_ID queries
                    // row 0.
                    val cursor = contentResolver.query(ContentUris.withAppendedId(Provider.MESSAGES, intent.getLongExtra("com.soltetix.messenger.EXTRA_ID", 0L)), null, null, null, null) ?: return
                    val message = cursor.use { if (it.moveToNext()) Message2(it) else null } ?: return
                    val textInput = RemoteInput.getResultsFromIntent(intent)
                    if (textInput != null) {
                        val message_text = textInput.getCharSequence("reply_text")?.toString()
                        if (message_text != null) {
                            // A null address on the stored message makes the !! throw before
                            // anything is sent.
                            SmsSendTask(this, message.threadId, message.address!!, message_text, message.subId, 0L).sendWithSubscription(null)
                            // Reuses the reply intent's data, so its last path segment becomes the
                            // thread id that the mark-as-read path parses.
                            startService(Intent(this, NotificationService::class.java).setAction("com.soltetix.messenger.ACTION_MARK_AS_READ").setData(intent.data))
                        }
                    }
                }

                "com.soltetix.messenger.ACTION_NOTIFICATION_DELETED" -> {
                    val data = intent.data
                    // Intent data that is missing leads to a null argument, which dismisses every
                    // tracked notification.
                    dismissNotification(if (data != null) data.lastPathSegment else null)
                }
            }
        }
    }

    companion object {
        /** The message channel of an address, see MessageHelper.ensureChannel. */
        @JvmStatic
        fun ensureChannel(context: Context, suffix: String?) = MessageHelper.ensureChannel(context, suffix)
    }
}
