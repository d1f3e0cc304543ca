package app.media

import androidx.appcompat.app.AlertDialog

/** Something that shows in a dialog; [dialog] is the one on screen, null when none. */
open class DialogHolder {
    var dialog: AlertDialog? = null
}
