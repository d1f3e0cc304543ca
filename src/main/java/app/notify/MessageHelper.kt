/*
 * Queries the app's Provider and the system Telephony providers, and builds the notifications of
 * received messages. Address lookups join each system thread's recipient_ids with the
 * canonical-addresses table. A received message goes through notifyMessage, which loads it by id.
 * It then either updates the notification directly or sends an ordered broadcast whose final
 * receiver posts it. updateThreadNotification gathers the tracked unread messages, gets the
 * channel from ensureChannel, and posts the thread's notification and then the group summary. Its
 * actions are PendingIntents to NotificationService, keyed by the thread id.
 */
package app.notify

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.actions.NotificationResultReceiver
import app.db.message.Message2
import app.wifidirect.AirMsgPeer
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.NotificationService
import com.soltetix.messenger.R
import com.soltetix.messenger.Ringtone
import com.soltetix.messenger.SplashActivity
import com.soltetix.messenger.bubble.BubbleActivity
import com.soltetix.messenger.bubble.ChatHeadService
import com.soltetix.messenger.db.Provider
import java.util.regex.Pattern

/**
 * Message store addresses and thread ids, notification channels, and the notifications of received
 * messages.
 */
object MessageHelper {

    /**
     * Matches a run of 4 to 8 digits that touches no other digit. "Code 482913." yields "482913".
     * A 9-digit run such as 123456789 yields nothing, because every 4 to 8 digit slice of it
     * borders another digit.
     */
    private val OTP_PATTERN = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)")

    /** The system's conversation list; it changes whenever any SMS or MMS changes. */
    @JvmStatic
    fun getConversationsUri(): Uri = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI

    /** Name of the file in filesDir that holds the media of a local (AirMsg) message. */
    @JvmStatic
    fun getMmsFileName(id: Long) = "airmsg$id.mms"

    /** Favourites of one thread, or of all threads for id 0. */
    @JvmStatic
    fun getFavouritesUri(threadId: Long): Uri =
        if (threadId == 0L) Uri.withAppendedPath(Provider.threadUri, "favourites")
        else Uri.withAppendedPath(ContentUris.withAppendedId(Provider.threadUri, threadId), "favourites")

    /**
     * updateBadge calls this with Provider.threadsUri and sums the rows' _count column.
     */
    @JvmStatic
    fun getUnreadUri(threadsUri: Uri): Uri = Uri.withAppendedPath(threadsUri, "unread")

    /** An AirMsg peer address ("token;label"), or null for any other address. */
    @JvmStatic
    fun parseAddress(address: String?): AirMsgPeer? = AirMsgPeer(address).takeIf { it.token != null }

    /** The thread of this address in the message store, created when there is none; 0 if none can be had. */
    @JvmStatic
    fun getThreadIdForNumber(context: Context, number: String?): Long {
        // A null or empty number returns 0 without querying.
        if (number.isNullOrEmpty()) return 0L
        // The number is appended as a path segment, and the first column of the first row is read
        // as the thread id. A null cursor or an empty result also gives 0.
        return context.contentResolver.query(Provider.threadIdUri.buildUpon().appendPath(number).build(),
            null, null, null, null)?.use { if (it.moveToNext()) it.getLong(0) else 0L } ?: 0L
    }

    /** The address of a single-recipient system thread, or "" when there is none. */
    @JvmStatic
    fun getNumberForThreadId(context: Context, threadId: Long): String {
        // querySystemThreads is inline, so this return leaves getNumberForThreadId directly with
        // the first row's answer. The whole recipient_ids string is used as one canonical _id, so
        // a thread with several space-separated ids finds no address and gives "".
        querySystemThreads(context, "_id=?", arrayOf(threadId.toString())) { _, recipientIds ->
            return canonicalAddresses(context, "_id=?", arrayOf(recipientIds))[recipientIds] ?: ""
        }
        // Reached when no thread row came back or the query failed and was logged.
        return ""
    }

    /** All system threads whose single recipient is this number, whatever its format. */
    @JvmStatic
    fun getThreadIds(context: Context, number: String): List<Long> {
        // All canonical addresses are loaded once, keyed by their _id as text, so the scan of
        // every thread needs no query per thread.
        val addresses = canonicalAddresses(context)
        val threadIds = ArrayList<Long>()
        querySystemThreads(context, null, null) { id, recipientIds ->
            val address = addresses[recipientIds]
            // Exact equality is tried first, then PhoneNumberUtils.compare, which also accepts
            // differently formatted forms of the same number. Threads with several recipients have
            // no map entry and are skipped.
            if (address != null && (address == number || PhoneNumberUtils.compare(context, address, number))) threadIds.add(id)
        }
        // Empty when nothing matches or when either query failed.
        return threadIds
    }

    /**
     * Maps each canonical-address _id, as text, to its address, with a null address stored as "".
     * Null selection and arguments read every row. Any exception is logged and whatever was read
     * so far is returned.
     */
    private fun canonicalAddresses(context: Context, selection: String? = null, args: Array<String>? = null): Map<String, String> {
        val addresses = HashMap<String, String>()
        try {
            context.contentResolver.query(Uri.parse("content://mms-sms/canonical-addresses"),
                arrayOf("_id", "address"), selection, args, null)?.use {
                while (it.moveToNext()) addresses[it.getString(0)] = it.getString(1) ?: ""
            }
        } catch (e: Exception) {
            AppUtils.logException("MessageHelper.canonicalAddresses", e)
        }
        return addresses
    }

    /**
     * The "simple" parameter asks the system for its plain thread list. Each row passes its id and
     * trimmed recipient_ids, with null read as "". Any exception is logged and ends the scan
     * without error.
     */
    private inline fun querySystemThreads(context: Context, selection: String?, args: Array<String>?,
                                          action: (Long, String) -> Unit) {
        try {
            context.contentResolver.query(Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build(),
                arrayOf("_id", "recipient_ids"), selection, args, null)?.use {
                while (it.moveToNext()) action(it.getLong(0), it.getString(1)?.trim() ?: "")
            }
        } catch (e: Exception) {
            AppUtils.logException("MessageHelper.querySystemThreads", e)
        }
    }

    /** The stored copy of a system SMS (transport 0), MMS (1) or Telegram message (4). */
    @JvmStatic
    fun findBySystemId(context: Context, transportType: Int, systemId: Long): Message2? =
        context.contentResolver.query(Provider.messageUri, null, "transport_type=? AND system_id=?",
            arrayOf(transportType.toString(), systemId.toString()), null)?.use { if (it.moveToNext()) Message2(it) else null }

    /**
     * Looks up the row id in the app's message table. A null cursor or no row gives null.
     */
    private fun findMessage(context: Context, messageId: Long): Message2? =
        context.contentResolver.query(ContentUris.withAppendedId(Provider.messageUri, messageId), null, null, null, null)
            ?.use { if (it.moveToNext()) Message2(it) else null }

    /**
     * Does nothing below API 26, where channels don't exist. Vibration is always on, and a sound
     * is set only when one is given.
     */
    @JvmStatic
    fun createNotificationChannel(context: Context, id: String, name: String, descriptionRes: Int, importance: Int, sound: Uri?) {
        if (Build.VERSION.SDK_INT < 26) return
        val channel = NotificationChannel(id, name, importance)
        channel.description = context.getString(descriptionRes)
        if (sound != null) {
            channel.setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        }
        channel.enableVibration(true)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Makes sure the message channel of this address (null for the default one) exists with the
     * chosen ringtone, and returns its id.
     */
    @JvmStatic
    fun ensureChannel(context: Context, suffix: String?): String {
        // The suffix is the address, and prefs turn it into the channel id.
        val prefs = AppUtils.getApp(context).prefs
        val id = prefs.getNotificationChannelName(suffix)
        // The channel is built only when absent, because an existing channel keeps the sound it
        // was created with.
        if (Build.VERSION.SDK_INT >= 26 && context.getSystemService(NotificationManager::class.java).getNotificationChannel(id) == null) {
            // The address's own ringtone is preferred, then the default one. Without either, the
            // system notification sound is used.
            val ringtone = Ringtone(prefs.getRingtone(suffix) ?: prefs.getRingtone(null))
            // The name gains " <address>" only when that address has its own ringtone, so
            // per-address channels can be told apart in system settings.
            createNotificationChannel(context, id,
                context.getString(R.string.channel_messages) + if (suffix != null && prefs.getRingtone(suffix) != null) " $suffix" else "",
                R.string.channel_messages_description, NotificationManager.IMPORTANCE_HIGH,
                ringtone.getNotificationUri() ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }
        // The id is returned on every API level; below 26 the builder ignores it.
        return id
    }

    /**
     * Announces a received message. A reply text updates the thread's notification at once;
     * otherwise an ordered ACTION_NOTIFY_MESSAGE goes out first, so that an open chat of the
     * thread can take it, and NotificationResultReceiver posts the notification.
     */
    @JvmStatic
    fun notifyMessage(context: Context, messageId: Long, replyText: String?) {
        // A message id with no stored row posts nothing.
        val message = findMessage(context, messageId) ?: return
        // A reply skips the broadcast and redraws the thread's notification with the reply
        // appended.
        if (replyText != null) {
            updateThreadNotification(context, message, replyText)
            return
        }
        // The package is set so the intent reaches only this app's receivers.
        val intent = Intent("com.soltetix.messenger.ACTION_NOTIFY_MESSAGE")
            .setPackage(context.packageName)
            .putExtra("thread_id", message.threadId)
            .putExtra("body", message.body)
        // Ordered, so receivers in the app run in turn and can change or abort the result.
        // NotificationResultReceiver runs last and starts with RESULT_OK.
        context.sendOrderedBroadcast(intent, null,
            NotificationResultReceiver(AppUtils.getApp(context), message, messageId),
            null, Activity.RESULT_OK, null, null)
    }

    /**
     * Resolves a display name for the notification title, or returns null so the caller falls back
     * to the address.
     */
    private fun contactName(context: Context, address: String?): String? {
        if (address.isNullOrEmpty()) return null
        // For an AirMsg peer the label after ';' is the name, and contacts are not consulted.
        parseAddress(address)?.let { return it.label }
        // 0 is PERMISSION_GRANTED. Without contacts access no name is looked up.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) != 0) return null
        return try {
            // Uses the first matching contact's display name. Lookup errors give null, as if there
            // were no contact.
            context.contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use { if (it.moveToNext()) it.getString(0) else null }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Builds a PendingIntent to NotificationService with the thread Uri as data and the message id
     * as an extra. Intents that differ only in extras count as the same PendingIntent, so the
     * action and thread Uri keep each button distinct even with a shared request code.
     */
    private fun serviceIntent(context: Context, action: String, threadId: Long, requestCode: Int, flags: Int, messageId: Long): PendingIntent =
        PendingIntent.getService(context, requestCode, Intent(context, NotificationService::class.java).setAction(action)
            .setData(ContentUris.withAppendedId(Provider.threadUri, threadId))
            .putExtra("com.soltetix.messenger.EXTRA_ID", messageId), flags)

    /**
     * Posts the notification of one thread (tag = thread id, id 1) with its tracked unread messages,
     * and the summary (id 0). The actions go to NotificationService.
     */
    @JvmStatic
    fun updateThreadNotification(context: Context, message: Message2, replyText: CharSequence?) {
        // Builds and posts the thread's notification on each call, replacing the previous one.
        val app = AppUtils.getApp(context)
        val threadId = message.threadId
        // These are the ids the app tracks as notified and unread, across all threads.
        val ids = app.prefs.notificationMessageIds
        val messages = ArrayList<Message2>()
        if (ids.isNotEmpty()) {
            // The thread Uri limits results to this thread, with one placeholder per id, sorted by
            // date. Ids [5, 9] give "_id IN (?,?)" with ["5","9"].
            context.contentResolver.query(ContentUris.withAppendedId(Provider.threadUri, threadId), null,
                "_id IN (" + ids.joinToString(",") { "?" } + ")", ids.map { it.toString() }.toTypedArray(), "date")?.use {
                while (it.moveToNext()) messages.add(Message2(it))
            }
        }
        // When none of the tracked ids belong to this thread, the notification shows just this
        // message.
        if (messages.isEmpty()) messages.add(message)
        val name = contactName(context, message.address) ?: message.address ?: ""
        // The address is the sender's key, so every message in the style comes from one person.
        val sender = Person.Builder().setName(name).setKey(message.address).build()
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName(context.getString(R.string.notification_me)).build())
        for (m in messages) style.addMessage(m.getSnippet(context), m.date, sender)
        // A null person marks the reply as written by the user of the device.
        if (replyText != null) style.addMessage(replyText, System.currentTimeMillis(), null as Person?)

        // One request code per thread keeps each thread's PendingIntents apart, and
        // FLAG_UPDATE_CURRENT refreshes their extras.
        val requestCode = threadId.toInt()
        // FLAG_IMMUTABLE exists from API 23. FLAG_MUTABLE is required from API 31 for intents the
        // system must fill in, such as the inline reply and the bubble.
        val immutable = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        val mutable = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        // Tapping opens SplashActivity with an smsto: Uri and the thread id. CLEAR_TOP reuses an
        // existing instance in the task.
        val contentIntent = PendingIntent.getActivity(context, requestCode,
            Intent(context, SplashActivity::class.java)
                .setData(Uri.parse("smsto:" + Uri.encode(message.address ?: "")))
                .putExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID", threadId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT or immutable)

        // The channel is the sender address's own channel. The count and the time come from the
        // newest message.
        val builder = NotificationCompat.Builder(context, ensureChannel(context, message.address))
            .setSmallIcon(R.drawable.ic_stat_message)
            .setColor(ContextCompat.getColor(context, R.color.notification_color))
            .setContentTitle(name)
            .setContentText(messages.last().getSnippet(context))
            .setStyle(style)
            .setNumber(messages.size)
            .setWhen(messages.last().date)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(GROUP)
            .setAutoCancel(true)
            .setOnlyAlertOnce(replyText != null)
            .setContentIntent(contentIntent)
            .setDeleteIntent(serviceIntent(context, "com.soltetix.messenger.ACTION_NOTIFICATION_DELETED", threadId, requestCode,
                PendingIntent.FLAG_UPDATE_CURRENT or immutable, message.id))
        // Without channels, sound and vibration go on the notification itself and follow the two
        // preferences, both on unless turned off.
        if (Build.VERSION.SDK_INT < 26) {
            val prefs = app.prefs.prefs
            builder.setSound(if (prefs.getBoolean("notificationsSound", true))
                Ringtone(app.prefs.getRingtone(message.address) ?: app.prefs.getRingtone(null)).getNotificationUri()
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) else null)
            if (prefs.getBoolean("notificationsVibrate", true)) builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        }
        // The inline reply is offered only while the app is the default SMS app and the sender is
        // known. It answers the newest message.
        if (app.isDefaultSmsApp() && message.address != null) {
            val remoteInput = RemoteInput.Builder("reply_text").setLabel(context.getString(R.string.notification_reply)).build()
            builder.addAction(NotificationCompat.Action.Builder(0, context.getString(R.string.notification_reply),
                serviceIntent(context, "com.soltetix.messenger.ACTION_REPLY", threadId, requestCode,
                    PendingIntent.FLAG_UPDATE_CURRENT or mutable, messages.last().id))
                .addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build())
        }
        // Mark as read carries the id of the message that triggered this update.
        builder.addAction(0, context.getString(R.string.notification_mark_read),
            serviceIntent(context, "com.soltetix.messenger.ACTION_MARK_AS_READ", threadId, requestCode,
                PendingIntent.FLAG_UPDATE_CURRENT or immutable, message.id))
        // Only the newest message's body is searched, and its first 4 to 8 digit code is offered
        // for copying.
        val otp = messages.last().body?.let { OTP_PATTERN.matcher(it) }?.takeIf { it.find() }?.group()
        if (otp != null) {
            builder.addAction(0, context.getString(R.string.notification_copy_otp, otp),
                PendingIntent.getService(context, requestCode, Intent(context, NotificationService::class.java)
                    .setAction("com.soltetix.messenger.ACTION_COPY_OTP")
                    .setData(ContentUris.withAppendedId(Provider.threadUri, threadId))
                    .putExtra("otp", otp), PendingIntent.FLAG_UPDATE_CURRENT or immutable))
        }

        // From Android 11 chat heads are notification bubbles (NotificationResultReceiver starts no
        // head service there): the bubble shows the chat in BubbleActivity, tied to a conversation shortcut.
        if (ChatHeadService.isAndroidR && app.prefs.isChatHead && message.address != null) {
            // The bubble and the conversation shortcut share one smsto: Uri for the address.
            val chatUri = Uri.parse("smsto:" + Uri.encode(message.address))
            val shortcutId = "chat-" + message.address
            // A long-lived shortcut with a person is needed for the notification to count as a
            // conversation that can bubble.
            ShortcutManagerCompat.pushDynamicShortcut(context, ShortcutInfoCompat.Builder(context, shortcutId)
                .setShortLabel(name).setLongLived(true).setPerson(sender)
                .setIntent(Intent(context, SplashActivity::class.java).setAction(Intent.ACTION_VIEW).setData(chatUri)).build())
            val bubbleIntent = PendingIntent.getActivity(context, requestCode, Intent(context, BubbleActivity::class.java)
                .setData(chatUri).putExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID", threadId),
                PendingIntent.FLAG_UPDATE_CURRENT or mutable)
            // The shortcut id links the notification to the conversation, and the bubble opens at
            // a desired height of 600 dp.
            builder.setShortcutId(shortcutId).setBubbleMetadata(NotificationCompat.BubbleMetadata.Builder(bubbleIntent,
                IconCompat.createWithResource(context, R.drawable.ic_launcher_shape)).setDesiredHeight(600).build())
        }

        val manager = NotificationManagerCompat.from(context)
        try {
            // The thread's notification uses the thread id as tag and id 1, so each thread has one
            // slot that every update replaces.
            manager.notify(threadId.toString(), 1, builder.build())
            // The summary uses a null tag and id 0 on the default channel. Its delete intent
            // carries no thread data.
            manager.notify(null, 0, NotificationCompat.Builder(context, ensureChannel(context, null))
                .setSmallIcon(R.drawable.ic_stat_message)
                .setColor(ContextCompat.getColor(context, R.color.notification_color))
                .setContentTitle(context.getString(R.string.app_name))
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDeleteIntent(PendingIntent.getService(context, 0, Intent(context, NotificationService::class.java)
                    .setAction("com.soltetix.messenger.ACTION_NOTIFICATION_DELETED"), PendingIntent.FLAG_UPDATE_CURRENT or immutable))
                .build())
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS was not granted
            AppUtils.logException("MessageHelper.updateThreadNotification", e)
        }
    }

    /** Passes the number of unread messages to launchers that show a count on the app icon. */
    @JvmStatic
    fun updateBadge(context: Context) {
        // Adds up the _count column over every row of the unread query.
        var count = 0
        context.contentResolver.query(getUnreadUri(Provider.threadsUri), null, null, null, null)?.use {
            val column = it.getColumnIndex("_count")
            while (it.moveToNext()) count += it.getInt(column)
        }
        // Without a launch component nothing is sent, even though the count is known.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count", count)
            .putExtra("badge_count_package_name", launcher.packageName)
            .putExtra("badge_count_class_name", launcher.className)
        // Sent to each launcher that listens, as implicit broadcasts no longer reach them
        for (receiver in context.packageManager.queryBroadcastReceivers(intent, 0)) {
            // Each listening launcher gets its own explicit copy, addressed by package.
            context.sendBroadcast(Intent(intent).setPackage(receiver.activityInfo.packageName))
        }
    }

    /**
     * Every thread notification and the summary share this group key, so the system bundles them.
     */
    private const val GROUP = "messages"
}
