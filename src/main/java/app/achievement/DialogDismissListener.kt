package app.achievement

import android.app.Dialog
import android.view.View

/** The popup's secondary button (index 0): closes the popup, which then shows the next one. */
class DialogDismissListener(val dialog: Dialog, val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
