package app.secretchat

import androidx.core.content.ContextCompat
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.wifidirect.ActionRunnable
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.db.Provider
import java.util.LinkedHashMap

/** Schedules and tracks deleting messages of secret chats. */
class SecretChatDeleteScheduler(val app: App)
{
    /** Drawable resource of the inactive secret chat icon, 0 if missing. */
    val inactiveIconRes = app.resources.getIdentifier("ic_secretchat_inactive", "drawable", app.packageName)
    /** Drawable resource of the active secret chat icon, 0 if missing. */
    val activeIconRes = app.resources.getIdentifier("ic_secretchat_active", "drawable", app.packageName)
    /** Whether the secret chat mode feature can be enabled. */
    val secretChatEnabled = inactiveIconRes != 0 && activeIconRes != 0
    /** App preferences where secret chat setting is saved. */
    val prefs: SharedPreferences? = if (secretChatEnabled) app.getSharedPreferences("secretChat", Context.MODE_PRIVATE) else null

    /** Number of seconds after which a message of a secret chat is deleted. */
    fun getDeleteDelaySeconds() = prefs?.getInt("secretChat_deleteInSeconds", 30) ?: 30
    /** Pending deletes, keyed by message ID. */
    val countdowns = if (secretChatEnabled) LinkedHashMap<Long, DeleteEntry>() else null

    /** Returns milliseconds left to scheduled delete of given message, or 0 if none is pending. */
    fun getRemainingMillis(messageId: Long) =
        countdowns?.get(messageId)?.let { Math.max(0L, it.deleteAt - System.currentTimeMillis()) } ?: 0L

    /** Returns true if given chat is currently stored as a secret one in preferences. */
    fun isSecretChat(chatId: Long) = prefs?.getBoolean("chatSecret$chatId", false) ?: false

    /** Schedules deleting the given message after preset delay, if it belongs to a secret chat. */
    fun scheduleMessageDelete(chatId: Long, messageId: Long) {if (!isSecretChat(chatId)) return
        AppUtils.logDebug("SecretChat.startMessageDeleteCountdown", "Scheduling message $messageId delete in ${getDeleteDelaySeconds()}s")
        // With the default 30 s delay, deleteAt is now plus 30000 ms. The 1000L keeps the multiply
        // in Long, so large delay settings do not overflow Int.
        val deleteAt = System.currentTimeMillis() + getDeleteDelaySeconds() * 1000L
        // Have AlarmManager deliver the delete broadcast at the scheduled time
        val deleteIntent = Intent(app, DeleteMessageReceiver::class.java).putExtra("id", messageId)
        // The request code comes from the message ID, so rescheduling the same message reuses one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_IMMUTABLE is required
        // for apps targeting API 31 and later.
        val piDeletePending = PendingIntent.getBroadcast(app, (messageId).hashCode(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val context: Context = app
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From API 31, exact alarms need SCHEDULE_EXACT_ALARM. Without it the code falls back to
        // an inexact set(), which the system may defer.
        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.SCHEDULE_EXACT_ALARM") == 0) {
                try {
                    // The permission can still be refused at call time, so a SecurityException
                    // falls back to an inexact alarm rather than failing the schedule.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deleteAt, piDeletePending)
                } catch (e: SecurityException) {
                    Log.w("App.setExactAlarm", "Missing SCHEDULE_EXACT_ALARM permission although claimed given, falling back to inaccurate alarm for $piDeletePending")
                    alarmManager.set(AlarmManager.RTC_WAKEUP, deleteAt, piDeletePending)
                }
            } else {
                Log.w("App.setExactAlarm", "Missing SCHEDULE_EXACT_ALARM permission, falling back to inaccurate alarm for $piDeletePending")
                alarmManager.set(AlarmManager.RTC_WAKEUP, deleteAt, piDeletePending)
            }
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deleteAt, piDeletePending)
        }
        // Also run a task on the main thread after the same delay
        Handler(Looper.getMainLooper()).postDelayed(ActionRunnable(this, 9, piDeletePending, deleteIntent), getDeleteDelaySeconds() * 1000L)
        // The entry is recorded so getRemainingMillis can report the countdown. A repeated put for
        // the same ID replaces the earlier deadline.
        countdowns?.put(messageId, DeleteEntry().also { it.chatId = chatId; it.deleteAt = deleteAt })
        // Notifies observers of this chat's row so they re-query and see the new pending delete.
        app.contentResolver.notifyChange(ContentUris.withAppendedId(Provider.chatsUri, chatId), null)
    }

    /** A read message of a secret chat starts its delete countdown. */
    fun markRead(chatId: Long, messageId: Long) = scheduleMessageDelete(chatId, messageId)

    /** Deletes the message "id" when its countdown has run out; a second delivery finds nothing. */
    class DeleteMessageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val messageId = intent.getLongExtra("id", 0L)
            if (messageId == 0L) return
            AppUtils.getApp(context).secretChat.countdowns?.remove(messageId)
            context.contentResolver.delete(ContentUris.withAppendedId(Provider.messageUri, messageId), null, null)
        }
    }
}
