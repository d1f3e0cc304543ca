/*
 * Handles one of three results for the chat screen, picked by kind when the callback is built. A
 * positive Int shows an insufficient-space snackbar. A Long becomes the activity's pending time
 * and reloads the message list. Any other kind logs a sent-message event. Each branch casts the
 * value to its own nullable type, so a value of another type throws.
 */
package app.wifidirect

import android.net.Uri
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.Snackbar
import com.soltetix.messenger.App
import com.soltetix.messenger.EventLogger
import com.soltetix.messenger.R
import com.soltetix.messenger.airmsg.AirMsgChatActivity

class AirMsgChatCallback(
    val activity: AirMsgChatActivity,
    val kind: Int
) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val freeBytes = value as Int?
                if (!activity.isFinishing && freeBytes != null && freeBytes > 0) {
                    // The duration 0 is Snackbar.LENGTH_LONG, and the snackbar is skipped while
                    // the activity is finishing.
                    Snackbar.make(
                        activity.binding.rootLayout as ConstraintLayout,
                        R.string.insufficient_space,
                        0
                    ).show()
                }
            }
            1 -> {
                // A null time is stored as 0 before the reload.
                activity.pendingTime = value as Long? ?: 0L
                activity.chatMessagesFragment?.let {
                    it.reloadMessages(activity.pendingTime)
                }
            }
            else -> {
                val sentUri = value as Uri?
                if (sentUri != null) {
                    activity.chatMessagesFragment?.scrollAfterDelay(0L)
                }
                // The event is logged whether or not a Uri arrived; only the scroll depends on it.
                EventLogger.logEvent(
                    activity,
                    App.AnalyticsEvent.MessageSent,
                    "transport",
                    "AirMsg",
                    "type",
                    "text/plain"
                )
            }
        }
    }
}
