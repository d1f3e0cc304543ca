package dialog

/** The AppCompat alert dialog builder, under the name the attach menu gives it. */
typealias AlertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder
