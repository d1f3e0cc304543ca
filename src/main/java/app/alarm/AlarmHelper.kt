package app.alarm

/** The secret-chat delete scheduler, which owns the delete alarms, under the name the alarm step (ActionRunnable kind 9) uses. */
typealias AlarmHelper = app.secretchat.SecretChatDeleteScheduler
