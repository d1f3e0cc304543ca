package app.chat.ui

/** The send task of a message (SmsSendTask, with its message), under the name the Telegram send uses. */
typealias ChatContext = SmsSendTask
