/*
 * Runs a backup as WorkManager work in the foreground. doWork builds an ongoing notification and
 * promotes the worker with it. It then gives a BackupHelper the notification builder, wrapped in a
 * MessengerCallback, and turns the backup's outcome into Success or Retry.
 */
package com.soltetix.messenger.backup

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.actions.MessengerCallback
import app.backup.BackupHelper
import com.soltetix.messenger.R

class BackupWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork(): ListenableWorker.Result {
        val applicationContext = applicationContext
        val notificationBuilder = NotificationCompat.Builder(applicationContext, "persistent")
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_backup)
        notificationBuilder.setContentTitle(applicationContext.getString(R.string.backup_notification_title))
        notificationBuilder.setContentText(applicationContext.getString(R.string.backup_notification_text))
        // Determinate progress starts at 0 of a maximum of 100; the builder itself, not the built
        // notification, is later handed to the backup callback.
        notificationBuilder.setProgress(100, 0, false)
        // -1 is NotificationCompat.PRIORITY_LOW.
        notificationBuilder.setPriority(-1)
        notificationBuilder.setOngoing(true)
        val notification = notificationBuilder.build()

        val info = ForegroundInfo(7, notification,
                // Foreground service types are only passed from API 29 on
                if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )

        // The worker is promoted to a foreground service with this notification before any backup
        // work starts.
        setForegroundAsync(info)

        val backupHelper = BackupHelper(applicationContext)

        // With no drive there is nothing to back up to, so the work ends as Success and
        // WorkManager does not schedule it again.
        if (backupHelper.drive == null) {
            return ListenableWorker.Result.Success()
        }
        // A returned exception counts as a failed backup, and Retry makes WorkManager run it again later.
        if (backupHelper.backup { MessengerCallback(4, this, notificationBuilder)(it) } != null) {
            return ListenableWorker.Result.Retry()
        }
        return ListenableWorker.Result.Success()
    }
}
