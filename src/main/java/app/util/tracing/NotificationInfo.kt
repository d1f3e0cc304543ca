package app.util.tracing

/** A foreground worker's notification and service type: WorkManager's ForegroundInfo, under the name the backup progress uses. */
typealias NotificationInfo = androidx.work.ForegroundInfo
