package app.chat.ui

import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.actions.BaseActivity
import app.actions.DelayedAction
import app.telegram.PhoneNumberLookup
import app.util.tracing.StreamUtils
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.main.MainActivity
import org.drinkless.tdlib.TdApi
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Mode 0 takes a ChatActivity and a Long user ID. Mode 1 takes a MainActivity and an Int count,
 * with arg as the tab index. Any other mode takes a File and a TdApi.Object update.
 */
class ChatEventHandler private constructor(
    private val mode: Int,
    private val arg: Int,
    private val target: Any
) : (Any?) -> Unit {
    /**
     * A file target always runs the download-copy branch.
     */
    constructor(file: File, arg: Int) : this(2, arg, file)
    constructor(activity: BaseActivity, arg: Int, kind: Int) : this(kind, arg, activity)

    override fun invoke(value: Any?) {
        when (mode) {
            0 -> {
                val userId = value as Long
                AppUtils.logDebug("ChatActivity.loadTelegramUser", "Telegram user ID = $userId")
                val activity = target as ChatActivity
                // An ID of 0 is not used. Instead, DelayedAction is posted to the main thread to
                // run after 2000 ms.
                if (userId == 0L) {
                    Handler(Looper.getMainLooper()).postDelayed(
                        DelayedAction(
                            arg,
                            3,
                            activity
                        ), 2000L
                    )
                } else {
                    // This is set before the receiver is registered, because LastOnlineReceiver
                    // ignores broadcasts until telegramUserId matches.
                    activity.telegramUserId = userId
                    val telegram = activity.app.telegram
                    telegram.requestPhoneNumber(userId, PhoneNumberLookup(ResultHandler(0), telegram, userId, 0L, 0))
                    activity.app.telegram.send(TdApi.OpenChat(userId), null)
                    activity.actionBarController?.setSubtitle(activity.app.telegram.lastOnlineText(userId))
                    val isActive = activity.app.telegram.isRecentlyOnline(userId)
                    AppUtils.logDebug(
                        "ChatActivity.loadTelegramUser",
                        "User active = $isActive"
                    )
                    if (isActive) {
                        activity.chatInputFragment?.let { fragment ->
                            val hint = activity.getString(R.string.tip_send_voice_message)
                            fragment.binding?.apply {
                                messageInput.hint = hint
                            }
                        }
                        activity.chatInputFragment?.refreshSubscriptions()
                    }
                    activity.telegramListener = LastOnlineReceiver(activity, userId)
                    // The action string must match the one used for last-online broadcasts, or the
                    // subtitle never refreshes.
                    LocalBroadcastManager.getInstance(activity).registerReceiver(
                        activity.telegramListener!!,
                        IntentFilter("com.soltetix.messenger.telegram.ACTION_LAST_ONLINE_CHANGED")
                    )
                }
            }
            1 -> {
                val count = value as Int
                val activity = target as MainActivity
                // A count of zero removes the badge rather than showing 0.
                if (count == 0) {
                    val tabAt = activity.tabLayout.getTabAt(arg)
                    tabAt?.removeBadge()
                } else {
                    val tabAt = activity.tabLayout.getTabAt(arg)
                    tabAt?.getOrCreateBadge()?.apply {
                        backgroundColor = ContextCompat.getColor(
                            activity,
                            R.color.SignalPrimary
                        )
                        number = count
                    }
                }
            }
            else -> {
                val update = value as TdApi.Object
                // Updates for downloads still in progress are ignored. Only a finished local file
                // is copied.
                if (update is TdApi.File &&
                    update.local.isDownloadingCompleted) {
                    val file = target as File
                    AppUtils.logDebug("Telegram.onUpdate", "Copying user photo $arg to ${file.path}")
                    // use closes both streams even if the copy throws. The target file is
                    // overwritten.
                    FileInputStream(update.local.path).use { fi ->
                        FileOutputStream(file).use { fo -> StreamUtils.copy(fi, fo) }
                    }
                }
            }
        }
    }
}
