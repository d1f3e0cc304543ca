package app.chat.ui

/** The message row holder, under the name that ConversationAdapter and the hubs give it. */
typealias MessageViewHolder = ChatDraft
