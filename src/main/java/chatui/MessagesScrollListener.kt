package chatui

/** The message list scroll listener (ScrollHandler2 kind 0), under the name the chat messages fragment gives it. */
typealias MessagesScrollListener = app.chat.ui.ScrollHandler2
