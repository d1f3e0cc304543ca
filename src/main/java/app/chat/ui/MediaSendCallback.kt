package app.chat.ui

import android.content.ContentUris
import android.net.Uri
import android.view.View
import com.soltetix.messenger.chat.ChatActivity

/**
 * Callback for an MMS send attempt. A null result sends again through sendMms; any other result
 * counts the message and schedules its deletion.
 */
class MediaSendCallback(
    private val activity: ChatActivity,
    private val text: String,
    private val caption: String,
    private val data: ByteArray
) : (Any?, Any?) -> Unit {
    override fun invoke(result: Any?, messageUri: Any?) {
        val uri = messageUri as Uri?
        when (result) {
            null -> {
                // With no input fragment or selected subscription, -1 is passed as the
                // subscription ID.
                activity.sendMms(
                    activity.chatInputFragment?.selectedSubscriptionId
                        ?: -1,
                    text, data, caption
                )
            }
            else -> {
                val preferences = activity.app.prefs.sharedPreferences
                // Two counters are kept, under "statsSent" and "statsSent_v314", and each is
                // bumped by one per successful send.
                val sent = preferences.getInt("statsSent", 0) + 1
                preferences.edit().putInt("statsSent", sent).apply()
                val prefs = activity.app.prefs
                val sentSinceV314 = prefs.statsSentV314 + 1
                prefs.sharedPreferences.edit().putInt("statsSent_v314", sentSinceV314).apply()
                // A non-null result requires a URI here; parseId throws if its last segment isn't
                // a number.
                activity.app.secretChat.scheduleMessageDelete(
                    activity.pendingTime,
                    ContentUris.parseId(uri!!)
                )
                // Views are left alone once the activity is finishing.
                if (!activity.isFinishing) {
                    activity.binding.sendingProgress.visibility = View.GONE
                    activity.chatMessagesFragment?.scrollAfterDelay(0L)
                }
            }
        }
    }
}
