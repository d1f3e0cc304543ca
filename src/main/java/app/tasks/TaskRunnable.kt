/*
 * Runs one of many small deferred jobs on an untyped target, chosen by the integer passed at
 * construction, so that one Runnable class can be posted to handlers, threads or executors for
 * many callers. Most branches cast the target to a single expected type and make one or two calls
 * on it, and a wrong target for a kind fails with a ClassCastException. The longer branches
 * recreate an activity with a reflective path on older Android versions, run a blocking
 * JSON-over-socket loop for a peer link with keep-alives and Base64 file transfer, and evict idle
 * pooled connections until none remain. The peer-link and eviction branches loop and block, so
 * they belong on a background thread.
 */
package app.tasks

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.actions.ChatHostActivity
import app.actions.TdResultHandler
import app.backup.BackupProgressCallback
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat.ui.ChatBaseActivity
import app.chat.ui.ChatVoiceFragment
import app.contacts.ChatTabsFragment
import databinding.ChatBindingHolder
import app.dialogs.DialogClickListener
import app.emoji.picker.EmojiTabsFragment
import app.games.GamesFragment
import app.io.SocketUtils
import kotlinx.coroutines.Job
import app.media.MultiTypeHolder
import app.net.IdleConnectionPool
import app.net.PooledConnection
import app.telegram.TelegramManager
import app.ui.PendingAction
import app.wifidirect.AirMsgCommunicator
import app.wifidirect.AirMsgPeer
import app.wifidirect.WifiDirectManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.NotificationService
import com.soltetix.messenger.R
import com.soltetix.messenger.airmsg.AirMsgActivity
import com.soltetix.messenger.airmsg.AirMsgComm.Companion.Msg
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatInputFragment
import com.soltetix.messenger.chat.FavouriteLikedActivity
import com.soltetix.messenger.chat.RecipientInputActivity
import com.soltetix.messenger.lock.PasswordResetActivity
import com.soltetix.messenger.sticker.StickerSetActivity
import com.soltetix.messenger.telegram.PhoneInputActivity
import ezvcard.Ezvcard
import org.drinkless.tdlib.TdApi
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern

/**
 * Runnable that dispatches to one of several small tasks, selected by [kind], on [target].
 */
class TaskRunnable(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : Runnable {

    /**
     * Each call runs exactly one branch, picked by kind; a value not matched by 0 to 27 reaches
     * the final else branch.
     */
    override fun run() {
        when (kind) {
        0 -> (target as Activity).apply {
            // A finishing activity is left alone, so a late post cannot restart it.
            if (isFinishing) return

            val sdk = Build.VERSION.SDK_INT
            // From API 28 the platform recreate is used directly and no reflection is tried.
            if (sdk >= 28) {
                recreate()
                return
            }

            // On API 26/27 the activity is relaunched through the hidden relaunch method
            val needsRelaunch = sdk == 26 || sdk == 27
            val invokeMethod = ActivityRecreateHelper.invokeMethod
            // The reflective path is tried only when at least one of the helper's two fields
            // resolved and, on API 26 or 27, the invoke method resolved too; otherwise control
            // drops to the plain recreate at the end.
            if ((!needsRelaunch || invokeMethod != null) &&
                (ActivityRecreateHelper.primaryField != null || ActivityRecreateHelper.secondaryField != null)) {
                try {
                    // The second value is read only when the first is non-null, and both must be
                    // present before anything is registered or posted.
                    val token = ActivityRecreateHelper.activityField.get(this)
                    val binder = if (token != null) ActivityRecreateHelper.tokenField.get(this) else null
                    if (token != null && binder != null) {
                        val app = this.application
                        // The callback is registered on the application before the recreate
                        // attempt, and DelayedInvoke posts built with it are queued both before
                        // and after the attempt, on the helper's handler.
                        val callback = RecreateLifecycleCallbacks(this)
                        app.registerActivityLifecycleCallbacks(callback)
                        ActivityRecreateHelper.handler.post(
                            DelayedInvoke(0, callback, token)
                        )
                        val ok = try {
                            if (needsRelaunch) {
                                // The reflective call receives the second value as its receiver
                                // and the first as its first argument, with the remaining
                                // arguments fixed at null, 0 or false.
                                invokeMethod.invoke(
                                    binder, token, null, null, 0, false,
                                    null, null, false, false
                                )
                            } else {
                                recreate()
                            }
                            true
                        } catch (ignore: Throwable) {
                            false
                        }
                        // This post is queued whether the attempt succeeded or threw, so it runs
                        // in both outcomes.
                        ActivityRecreateHelper.handler.post(
                            DelayedInvoke(app, 1, callback, false)
                        )
                        // On failure, or when any reflective read throws, execution reaches the
                        // plain recreate below as a fallback.
                        if (ok) return
                    }
                } catch (ignore: Throwable) {
                }
            }
            recreate()
        }
        1 -> {
            val app = target as App
            // The counter is only decremented while positive, so extra calls cannot drive it below
            // zero.
            var count = app.startedActivities
            if (count > 0) {
                count--
                app.startedActivities = count
                // The background broadcast is sent once, on the step from 1 to 0; a call with the
                // counter already at 0 sends nothing.
                if (count == 0) {
                    LocalBroadcastManager.getInstance(app)
                        .sendBroadcast(Intent("com.soltetix.messenger.ACTION_APP_BACKGROUNDED"))
                }
            }
        }
        2 -> (target as ChatHostActivity).apply {
            // When the input field has no root insets yet, for example because it is not attached,
            // nothing is stored.
            ViewCompat.getRootWindowInsets(inputField())?.let { rootInsets ->
                val insets = rootInsets.getInsets(WindowInsetsCompat.Type.ime())
                val systemInsets = rootInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                // The IME inset includes the navigation bar area, so the bar's height is taken
                // off; an IME bottom of 900 with a 48 pixel bar stores 852.
                val keyboardHeight = (insets?.bottom ?: 0) - (systemInsets?.bottom ?: 0)
                // Only a positive height is saved, so running while the keyboard is hidden keeps
                // the last stored value.
                if (keyboardHeight > 0) {
                    app.prefs.prefs.edit().putInt("keyboardHeight", keyboardHeight).apply()
                }
            }
        }
        // Duration 0 is Toast.LENGTH_SHORT.
        3 -> Toast.makeText(target as NotificationService, R.string.otp_copied, 0).show()
        4 -> (target as AirMsgActivity).refreshState()
        5 -> {
            val comm = target as AirMsgCommunicator
            // The handshake carries the device id from preferences, an empty string if none is
            // stored, and the profile name.
            val hello = Msg("hello")
            val context = comm.context as App
            val deviceId = AppUtils.getApp(context).prefs.prefs.getString("deviceId", null)
            hello.userId = deviceId ?: ""
            hello.userName = AppUtils.getApp(context).prefs.profileName
            // In a handshake the length field carries this side's keep-alive timeout in
            // milliseconds.
            hello.length = 60000
            AppUtils.logDebug("AirMsgComm.run", "Sending handshake: " + Gson().toJson(hello))
            comm.send(hello)
            // Both timers start now, so a peer gets the full timeout plus five seconds to send its
            // first keep-alive.
            var lastKeepAliveSent = SystemClock.elapsedRealtime()
            var lastKeepAliveReceived = SystemClock.elapsedRealtime()
            var keepAliveTimeout = 60000L
            while (comm.running) {
                try {
                    // The loop ticks once per second and handles at most one incoming line per
                    // tick; an interrupt during the sleep ends the loop through the catch below.
                    Thread.sleep(1000L)
                    val now = SystemClock.elapsedRealtime()
                    val reader = comm.reader as BufferedReader
                    if (reader.ready()) {
                        val line = reader.readLine()
                        val msg = Gson().fromJson(line, Msg::class.java)
                        if (msg.type == "hello") {
                            val length = msg.length
                            if (length != null) {
                                val peerTimeout = length.toLong()
                                // The peer's announced timeout is clamped to at least one second,
                                // so a length of 500 becomes 1000 and 90000 stays 90000.
                                keepAliveTimeout = if (peerTimeout < 1000L) 1000L else peerTimeout
                            }
                            AppUtils.logDebug("AirMsgComm.run", "Received handshake: $line")
                            comm.onHandshake?.invoke(AirMsgPeer(msg.userId ?: "", msg.userName ?: ""))
                        } else if (msg.type == "youdedyet?") {
                            AppUtils.logDebug("AirMsgComm.run", "Received keep-alive: $line")
                            // Only keep-alive messages refresh the receive timer; handshakes and
                            // data do not.
                            lastKeepAliveReceived = now
                        } else if (msg.type == "getthis" && msg.message != null) {
                            // A text payload takes precedence, so a message with both text and a
                            // length is treated as text.
                            comm.onMessage?.invoke(msg.message!!)
                        } else if (msg.type == "getthis" && (msg.length ?: 0) > 0) {
                            // A file follows as Base64 lines until the announced length is reached
                            val originalName = msg.filename
                            // The stored name is always prefixed with the current milliseconds, so
                            // repeated transfers of the same name do not overwrite each other.
                            val fileName = if (originalName == null) {
                                "${System.currentTimeMillis()}.mms"
                            } else {
                                // Forward and back slashes become underscores, so a sender name
                                // like a/b.txt turns into millis_a_b.txt and cannot point outside
                                // the cache directory.
                                val safeName = Pattern.compile("[/\\\\]").matcher(originalName).replaceAll("_")
                                "${System.currentTimeMillis()}_$safeName"
                            }
                            val file = File(context.cacheDir, fileName)
                            FileOutputStream(file).use { stream ->
                                var received = 0
                                // Lines are read until the decoded byte count reaches the
                                // announced length; this blocks on readLine and holds up
                                // keep-alive handling for the whole transfer.
                                while (received < (msg.length ?: 0)) {
                                    // Flag 0 is Base64.DEFAULT.
                                    val bytes = Base64.decode(reader.readLine(), 0)
                                    stream.write(bytes)
                                    received += bytes.size
                                }
                            }
                            val mimeType = msg.mimeType
                            // The MIME type is compared case-insensitively against both vCard
                            // spellings; a null type counts as not a vCard.
                            val isVCard = mimeType?.lowercase() == "text/x-vcard" ||
                                mimeType?.lowercase() == "text/vcard"
                            val contactName = if (isVCard) {
                                // Only the first card's formatted name is used, and it is null
                                // when the card has none.
                                Ezvcard.parse(file.readText()).first()?.formattedName?.value
                            } else {
                                null
                            }
                            // The callback receives the original, possibly null, MIME type, not
                            // the lower-cased one.
                            comm.onFileReceived?.invoke(contactName, file, msg.mimeType)
                        }
                    }
                    // A keep-alive is sent at most once per 60 seconds, checked on each one-second
                    // tick.
                    if (now - lastKeepAliveSent >= 60000L) {
                        AppUtils.logDebug("AirMsgComm.run", "Sending keep-alive")
                        comm.send(Msg("youdedyet?"))
                        lastKeepAliveSent = now
                    }
                    val silence = now - lastKeepAliveReceived
                    // With the default 60000 ms timeout the link is dropped after more than 65
                    // seconds without a keep-alive; the loop keeps going until comm.running turns
                    // false.
                    if (silence > keepAliveTimeout + 5000) {
                        AppUtils.logDebug(
                            "AirMsgComm.run",
                            "Keep-alive not received for " + silence / 1000 +
                                " seconds, consider a connection to be disconnected"
                        )
                        comm.disconnect()
                    }
                } catch (e: Exception) {
                    // An interrupt ends the loop without disconnecting, while any other error is
                    // logged and disconnects first.
                    if (e !is InterruptedException) {
                        AppUtils.logException("AirMsgComm.run", e)
                        comm.disconnect()
                    }
                    break
                }
            }
        }
        6 -> (target as WifiDirectManager).scheduleRediscovery()
        // Reports progress as 100 with a null second argument.
        7 -> (target as BackupProgressCallback).invoke(100, null)
        8 -> (target as ChatBaseActivity).apply {
            updateAttachmentMenu(1)
            chatMessagesFragment?.scrollAfterDelay(200L)
        }
        9 -> (target as ChatInputFragment).apply {
            // Nothing is sent when the fragment is not hosted by a ChatActivity.
            val chatActivity = this.activity as? ChatActivity
            if (chatActivity != null) {
                val telegram = chatActivity.app.telegram
                val chatId = chatActivity.telegramChatId ?: 0L
                // A cancel chat action is sent, with chat id 0 used when no chat id is known; the
                // timestamp is then reset to 0.
                telegram.send(
                    TdApi.SendChatAction(chatId, 0L, null, TdApi.ChatActionCancel()),
                    TdResultHandler(3)
                )
                lastChatActionTime = 0L
            }
        }
        10 -> (target as ChatBindingHolder).freeCoinsButton.isEnabled = true
        11 -> (target as FavouriteLikedActivity).finish()
        12 -> ((target as RecipientInputActivity).binding.g as EditText).requestFocus()
        13 -> (target as ChatVoiceFragment).updateProgress()
        14 -> (target as EmojiTabsFragment).updateDownloadState()
        15 -> (target as GamesFragment).updateLoadingState()
        16 -> (target as PasswordResetActivity).updateCountdown()
        17 -> (target as ChatTabsFragment).apply {
            val binding = this.binding
            // Skipped when the binding is gone, the fragment is detached or its child fragment
            // manager has saved state, so a late post does not touch a dead view.
            if (binding != null && isAdded && !childFragmentManager.isStateSaved) {
                // Re-shows whichever tab the bottom navigation currently has selected.
                showTab(binding.nav.selectedItemId)
            }
        }
        18 -> (target as MainActionHandler).handle(8, null)
        19 -> {
            // Evicts idle connections until none are left to watch
            val pool = target as IdleConnectionPool
            // Each pass scans the pool under its lock, then either evicts one connection and
            // rescans at once, waits, or exits.
            while (true) {
                val now = System.nanoTime()
                var toClose: PooledConnection? = null
                val waitNanos = synchronized(pool) {
                    var longestIdleDurationNs = Long.MIN_VALUE
                    var longestIdleConnection: PooledConnection? = null
                    var idleConnectionCount = 0
                    var inUseConnectionCount = 0
                    for (connection in pool.connections) {
                        // A connection with a positive allocation count is in use and is never
                        // evicted.
                        if (pool.pruneAndGetAllocationCount(connection, now) > 0) {
                            inUseConnectionCount++
                            continue
                        }
                        idleConnectionCount++
                        val idleDurationNs = now - connection.idleAtNanos
                        // Only the idle connection that has been idle longest is tracked as the
                        // eviction candidate.
                        if (idleDurationNs > longestIdleDurationNs) {
                            longestIdleDurationNs = idleDurationNs
                            longestIdleConnection = connection
                        }
                    }
                    val keepAlive = pool.keepAliveDurationNs
                    // Nothing is evicted while the longest idle time is under the keep-alive and
                    // the idle count is within the maximum; exceeding either limit evicts the
                    // longest-idle connection.
                    if (longestIdleDurationNs < keepAlive && idleConnectionCount <= pool.maxIdleConnections) {
                        when {
                            // The wait lasts until the oldest idle connection expires: a 5 minute
                            // keep-alive with 2 minutes idle gives 3 minutes.
                            idleConnectionCount > 0 -> keepAlive - longestIdleDurationNs
                            // With only busy connections a full keep-alive period passes before
                            // the next scan.
                            inUseConnectionCount > 0 -> keepAlive
                            else -> {
                                // An empty pool clears the running flag inside the lock and
                                // returns -1, which ends this loop.
                                pool.cleanupRunning = false
                                -1L
                            }
                        }
                    } else {
                        // It is removed from the pool under the lock, but its socket is closed
                        // only after the lock is released.
                        val evicted = longestIdleConnection!!
                        pool.connections.remove(evicted)
                        toClose = evicted
                        0L
                    }
                }
                toClose?.let { SocketUtils.closeQuietly(it.socket) }
                if (waitNanos == -1L) return
                if (waitNanos > 0L) {
                    // Object.wait takes milliseconds plus extra nanos, so 2,500,000 ns becomes 2
                    // ms and 500,000 ns.
                    val waitMillis = waitNanos / 1000000L
                    val remainderNanos = waitNanos - 1000000L * waitMillis
                    // The wait must hold the pool's monitor; a notify on the pool or an interrupt
                    // wakes it early and triggers a rescan.
                    synchronized(pool) {
                        try {
                            (pool as Object).wait(waitMillis, remainderNanos.toInt())
                        } catch (ignore: InterruptedException) {
                        }
                    }
                }
            }
        }
        20 -> (target as StickerSetActivity).highlightView?.let { view ->
            view.scaleX = 1.0f
            view.scaleY = 1.0f
            val animator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f)
            )
            animator.duration = 300L
            // Mode 2 is ValueAnimator.REVERSE; with 5 repeats the animation plays 6 times of 300
            // ms each, 1.8 seconds in all, and ends back at scale 1.0.
            animator.repeatMode = 2
            animator.repeatCount = 5
            animator.start()
        }
        // A null target makes this a no-op.
        21 -> (target as Job?)?.cancel(null)
        22 -> ((target as PhoneInputActivity).binding.phoneInput as EditText).requestFocus()
        23 -> {
            // The dialog goes to whichever activity is current, and nothing is shown when there is
            // none.
            val act = AppUtils.getApp((target as TelegramManager).app).currentActivity
            if (act != null) {
                val title = act.getString(R.string.telegram_registered_title)
                val description = act.getString(R.string.telegram_registered_message)
                val keyboard = MultiTypeHolder(act, R.drawable.ic_dialog_telegram, title, description)
                keyboard.setupCloseButton(null)
                keyboard.setupButtonWithIcon(
                    act.getString(R.string.telegram_registered_button), 0,
                    DialogClickListener(act, 4)
                )
                keyboard.showDialog()
            }
        }
        24 -> (target as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)?.let {
            // State 3 is BottomSheetBehavior.STATE_EXPANDED, so the sheet opens fully; nothing
            // happens if the sheet view is not found.
            BottomSheetBehavior.from(it).state = 3
        }
        25 -> (target as PendingAction).perform()
        26 -> throw UnsupportedOperationException("Facebook ViewObserver's own layout step: library internals")
        // Makes the activity rebuild its options menu.
        27 -> (target as ComponentActivity).invalidateMenu()
        else ->
        (target as androidx.activity.j_2)
            .apply {
                val task = b
                // The stored runnable runs only if present and is cleared afterwards, so running
                // this branch again does nothing until it is set again.
                if (task != null) {
                    task.run()
                    b = null
                }
            }
        }
    }
}
