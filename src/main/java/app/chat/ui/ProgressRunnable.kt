package app.chat.ui

/** DelayedAction (progress kind) under the name the sticker download posts it by. */
typealias ProgressRunnable = DelayedAction
