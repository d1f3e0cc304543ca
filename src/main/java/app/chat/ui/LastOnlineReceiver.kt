package app.chat.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.soltetix.messenger.chat.ChatActivity

class LastOnlineReceiver(
    private val activity: ChatActivity,
    private val userId: Long
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as 0. Broadcasts for other users, or arriving before
        // telegramUserId is set, change nothing.
        val longExtra = intent.getLongExtra("com.soltetix.messenger.telegram.EXTRA_TELEGRAM_USER_ID", 0L)
        val currentUserId = activity.telegramUserId
        if (currentUserId != null && longExtra == currentUserId) {
            activity.actionBarController?.setSubtitle(
                activity.app.telegram
                    .lastOnlineText(userId)
            )
        }
    }
}
