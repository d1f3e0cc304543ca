package app.chat.ui

/** The copy dialog's exclude (0) and forward (1) buttons, under ConversationAdapter's name. */
typealias DialogAction = SelectionCallback
