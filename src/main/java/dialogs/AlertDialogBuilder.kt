package dialogs

/** The AppCompat alert dialog builder, under the name the lock screen's help dialog uses. */
typealias AlertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder
