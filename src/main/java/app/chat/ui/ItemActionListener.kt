package app.chat.ui

/** The share, save and forward actions of the message options sheet, under ChatDraft's name. */
typealias ItemActionListener = ShareAction
