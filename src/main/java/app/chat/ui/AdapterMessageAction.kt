package app.chat.ui

/** A message row's click or long-press action, under the name that ConversationAdapter gives it. */
typealias AdapterMessageAction = MessageActionCallback
