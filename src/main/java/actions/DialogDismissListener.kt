package actions

import android.content.DialogInterface

/**
 * Closes a dialog: the sticker suggestion dialog of the chat (kind 1) is closed by its panel's
 * close button.
 */
class DialogDismissListener(private val dialog: DialogInterface, private val kind: Int) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
