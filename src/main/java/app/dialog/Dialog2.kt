package app.dialog

/** The AppCompat alert dialog, under the name that the dialogs' callers give it. */
typealias Dialog2 = androidx.appcompat.app.AlertDialog
