package app.tasks

/** A progress notification's builder (NotificationCompat.Builder), under the name the backup progress uses. */
typealias ProgressBuilder = androidx.core.app.NotificationCompat.Builder
