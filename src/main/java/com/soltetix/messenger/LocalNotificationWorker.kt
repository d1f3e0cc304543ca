/*
 * Worker that turns input data (id, title, text) into a local "reminder" notification that opens
 * SplashActivity. An id of 0 or below shows nothing. Id 12 waits until background loading ends and
 * requires sticker sets to load. Id 13 is skipped once Telegram is configured and shows the
 * Telegram icon.
 */
package com.soltetix.messenger

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.actions.ShowNotificationRunnable

class LocalNotificationWorker(context: Context, params: WorkerParameters) :
    Worker(context, params)
{
    fun showNotification(id: Int, context: Context, title: String, text: String)
    {
        // A request without an "id" value reads as 0 and posts nothing.
        if (id > 0) {
            if (id == 12) {
                val app = AppUtils.getApp(context)
                // While backgroundLoading is true, the attempt is posted again on the main thread after
                // 250 ms.
                if (app.backgroundLoading) {
                    // Try again shortly
                    Handler(Looper.getMainLooper()).postDelayed(ShowNotificationRunnable(this, context, id, title, text), 250L)
                    return
                }
                // Nothing is shown when the sticker sets fail to load.
                if (!app.stickerManager.loadStickerSets())
                    return
            }

            if (id == 13)
                if (AppUtils.getApp(context).telegram.isConfigured)
                    return

            val helper = NotificationManagerCompat.from(context)

            val notification = NotificationCompat.Builder(context, "reminder")
            notification.setSmallIcon(R.drawable.ic_stat_message)
            notification.setLargeIcon(BitmapFactory.decodeResource(context.resources, if (id == 13) R.drawable.telegram_foreground else R.mipmap.ic_launcher_foreground))
            notification.setColor(ContextCompat.getColor(context, R.color.notification_color))
            notification.setContentTitle(title)
            notification.setContentText(text)
            // The 0 and 1 are default priority and public visibility, and the -1 defaults turn on
            // sound, vibration and lights.
            notification.setPriority(0)
            notification.setVisibility(1)
            notification.setCategory("recommendation")
            notification.setDefaults(-1)
            // Request code 1 is shared by every id, and extras do not distinguish PendingIntents.
            // FLAG_UPDATE_CURRENT therefore makes the newest id replace earlier ones.
            notification.setContentIntent(PendingIntent.getActivity(context,
                1,
                Intent(context, SplashActivity::class.java)
                    .putExtra("com.soltetix.messenger.EXTRA_LOCAL_NOTIFICATION_ID", id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            notification.setAutoCancel(true)
            // Posted with a null tag and id + 2, so id 12 appears as notification 14.
            helper.notify(null, id + 2, notification.build())
        }
    }

    override fun doWork(): Result
    {
        val id = inputData.getInt("id", 0)
        // A missing title or text becomes an empty string.
        showNotification(id, applicationContext, inputData.getString("title") ?: "", inputData.getString("text") ?: "")
        return Result.success()
    }
}
