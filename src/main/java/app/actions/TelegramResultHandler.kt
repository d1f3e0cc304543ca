package app.actions

/** The TDLib result handler by kind (TdResultHandler), under the name the typing action uses. */
typealias TelegramResultHandler = TdResultHandler
