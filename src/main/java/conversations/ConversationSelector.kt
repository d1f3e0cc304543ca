package conversations

/** The message list with its selection (ConversationAdapter), under the name the row listener uses. */
typealias ConversationSelector = app.chat.ui.ConversationAdapter
