package app.chat

/** The chat's message list adapter, under the name that the hubs give it. */
typealias MessageAdapter = app.chat.ui.ConversationAdapter
