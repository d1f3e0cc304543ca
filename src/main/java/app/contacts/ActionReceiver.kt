/*
 * Forwards two broadcast actions to MainActivity. The mode given at construction picks the one
 * action this receiver reacts to, and that action triggers one refresh method on the activity.
 */
package app.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.soltetix.messenger.main.MainActivity

// Mode 0 listens for AirMsg status changes, any other mode for premium changes.
class ActionReceiver(private val activity: MainActivity, private val mode: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (mode) {
            // Any other action, including a null one, matches no branch and is ignored.
            0 -> when (intent.action) {
                "com.soltetix.messenger.airmsg.ACTION_STATUS_CHANGED" -> activity.updateAirMsgIndicator()
            }
            else -> when (intent.action) {
                "com.soltetix.messenger.ACTION_PREMIUM_CHANGED" -> activity.updateHeaderBanner()
            }
        }
    }
}
