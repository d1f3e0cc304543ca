/*
 * Broadcast receiver whose kind, fixed at construction, decides the reaction: kind 0 ignores every
 * broadcast, and any other kind increments the app's reloadConversationContactCache preference
 * when a context is given.
 */
package app.db.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils

class ContactCacheReceiver(val kind: Int) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                // Nothing to do for this kind
            }
            else -> {
                if (context != null) AppUtils.getApp(context).prefs.reloadConversationContactCache++
            }
        }
    }

}
