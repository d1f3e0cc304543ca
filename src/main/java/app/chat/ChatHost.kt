package app.chat

/** A chat screen (ChatBaseActivity: send, query ...), under the name the posted chat steps use. */
typealias ChatHost = app.chat.ui.ChatBaseActivity
