package app.notifications

/** The notification builder with property setters (notify.NotificationBuilder), under the name MultiTask uses. */
typealias NotificationBuilder = notify.NotificationBuilder
