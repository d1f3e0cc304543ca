package app.dialogs

/** The app's alert dialog (app.dialog.Dialog2), under the name the click hub uses. */
typealias Dialog2 = app.dialog.Dialog2
