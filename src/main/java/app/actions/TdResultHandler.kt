package app.actions

/** The TDLib result sinks (AuthUpdateHandler) under the name the Telegram code uses. */
typealias TdResultHandler = AuthUpdateHandler
