package app.telegram

/** The dialog buttons that only close their dialog (an error, a failed download, the phone check). */
typealias DismissClickListener = dialogs.DismissClickListener
typealias ClickListener = dialogs.DismissClickListener
typealias PhoneDismissClickListener = dialogs.DismissClickListener
