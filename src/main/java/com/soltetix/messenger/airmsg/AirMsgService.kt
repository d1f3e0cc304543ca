/*
 * Keeps a foreground service alive with a persistent notification showing app.airMsg's status.
 * onStartCommand builds the notification once and then, on every call, reads the status and the
 * peer label, rewrites the text and calls startForegroundCompat again. Sending another start
 * command is therefore how the shown status gets refreshed. onDestroy drops the builder, so the
 * next start builds it again.
 */
package com.soltetix.messenger.airmsg

import notify.NotificationBuilder
import notify.ExpandedTextStyle

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder

import com.soltetix.messenger.R
import com.soltetix.messenger.SplashActivity
import com.soltetix.messenger.AppUtils

import compat.CompatUtils

import java.util.Locale

class AirMsgService : Service() {
    var notificationBuilder: NotificationBuilder? = null

    /**
     * Binding is not supported; the service is driven only by start commands.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        AppUtils.logDebug("AirMsgService.onDestroy", "AIRMSG Service stopped")
        notificationBuilder = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The builder and its tap intent are made only on the first start after creation; later
        // starts reuse them and change only the text.
        if (notificationBuilder == null) {
            val builder = NotificationBuilder(this, "persistent")
            builder.notification.icon = R.drawable.ic_stat_airmsg
            builder.contentTitle = NotificationBuilder.safeText(getString(R.string.airmsg_notification_title))
            val data = Uri.parse(
                "https://" +
                    "exampleApp".lowercase(Locale.ROOT) +
                    ".page.example/airmsg"
            )
            // Tapping the notification opens SplashActivity with the URI above as its data.
            val pi = PendingIntent.getActivity(
                this,
                1,
                Intent(this, SplashActivity::class.java).setData(data),
                201326592
            )
            builder.contentIntent = pi
            notificationBuilder = builder
        }
        val app = AppUtils.getApp(this)
        val status = app.airMsg.status
        // Status 1 and 2 each get their own string; any other value, not only 3, is shown with the
        // chatting string. A missing peer label becomes an empty string.
        val msg = when (status) {
            1 -> getString(R.string.action_listening)
            2 -> {
                val label = app.airMsg.peer?.label ?: ""
                getString(R.string.action_connected, label)
            }
            else -> {
                val label = app.airMsg.peer?.label ?: ""
                getString(R.string.action_chatting, label)
            }
        }

        notificationBuilder?.let {
                it.contentText = NotificationBuilder.safeText(msg)
                val bigTextStyle = ExpandedTextStyle(0)
                bigTextStyle.bigText =
                    NotificationBuilder.safeText(msg)
                it.setStyle(bigTextStyle)
            }

        AppUtils.logDebug("AirMsgService.onStartCommand", "AIRMSG Updating notification to $msg")
        // Notification id 5 is reused on every call, so each start replaces the same notification
        // instead of adding another.
        CompatUtils.startForegroundCompat(this, 5, notificationBuilder!!.build(),
            if (Build.VERSION.SDK_INT >= 29) 16 else 0)
        // If the process is killed, the system does not restart the service by itself.
        return START_NOT_STICKY
    }
}
