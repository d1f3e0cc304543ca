package conversations

/** A chat screen (ChatBaseActivity), under the name the chat-list listeners use. */
typealias ChatHost = app.chat.ui.ChatBaseActivity
