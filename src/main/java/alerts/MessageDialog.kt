package alerts

/** A dialog that the listeners close (any DialogInterface: AlertDialog, bottom sheet ...). */
typealias MessageDialog = android.content.DialogInterface
