package app.actions

/** The resend check after a message's date or status changed (ContextTask: schedules DelayedSendWorker when a queued or unsent message waits), under the name the hubs use. */
typealias HistoryItem = ContextTask
