package alerts

/** The builder of the app's alert dialogs (androidx AlertDialog.Builder). */
typealias MessageDialogBuilder = androidx.appcompat.app.AlertDialog.Builder
