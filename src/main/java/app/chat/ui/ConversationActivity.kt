package app.chat.ui

/** The chat screen, under the name that the message rows give it. */
typealias ConversationActivity = com.soltetix.messenger.chat.ChatActivity
