package app.dialog

/** The AppCompat alert dialog builder, under the name that the dialogs' callers give it. */
typealias AlertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder
