/*
 * Handles the result broadcast for one incoming message, and acts only when resultCode is
 * RESULT_OK. When the showNotifications preference is on, it records the message id, then posts or
 * refreshes the notification through MessageActionTask in App.runInBackground. It may then start
 * the chat head service, and it always finishes with a badge update.
 */
package app.actions

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import app.db.message.Message2
import app.notify.MessageHelper
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.bubble.ChatHeadService

class NotificationResultReceiver(private val app: App, private val message: Message2, private val messageId: Long) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if(resultCode == Activity.RESULT_OK) {
            if(app.prefs.prefs.getBoolean("showNotifications", true)) {
                var notificationMessageIds = app.prefs.notificationMessageIds
                // notificationMessageIds is rebuilt from the stored comma list on each read. The
                // added id therefore persists only because the joined list is written back. An id
                // already present is not added again.
                if(!notificationMessageIds.contains(message.messageId)) {
                    notificationMessageIds.add(message.messageId)
                    app.prefs.prefs.edit { putString("notificationMessageIds", notificationMessageIds.joinToString(",")) }
                }

                AppUtils.init(context)
                App.runInBackground(MessageActionTask(context, message, MessageActionTask.MODE_NEW_NOTIFICATION), null)
            }
            // The chat head starts only while startedActivities is zero or below. Start failures are
            // swallowed so the badge update below still runs.
            if(app.prefs.isChatHead && app.startedActivities <= 0) {
                try {
                    // When ChatHeadService.isAndroidR is true, the service is not started from
                    // here.
                    if(!ChatHeadService.isAndroidR) {
                        ContextCompat.startForegroundService(context, Intent(context, ChatHeadService::class.java).putExtra("msgId", messageId))
                    }
                } catch(e: Exception) {
                }
            }

            MessageHelper.updateBadge(context)
        }
    }
}
