package app.chat.ui

/** The chat's no-op actions by kind, under the name the dialogs give them (kind 3 is "cancel"). */
typealias HistoryItem = ResultHandler
