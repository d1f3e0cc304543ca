package app.chat.ui

/** The chat screen base (camera, GIF picker, timed starts), under the name the attach menu gives it. */
typealias ChatHost = ChatBaseActivity
