package app.dispatch

import android.view.View
import app.actions.ChatHostActivity
import app.actions.DismissCallback
import app.ui.DialogDismissListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Bottom sheet over a screen. Over a chat with the keyboard up (mode 1), the keyboard is closed while
 * the sheet shows and given back when it closes (DialogDismissListener).
 */
open class BaseDialog(val host: ChatHostActivity?) {
    @JvmField var dialog: BottomSheetDialog? = null
    var mode = 0

    /** Shows view in the sheet, fully expanded if expanded; onDismiss runs when it closes. */
    fun show(view: View, expanded: Boolean, onDismiss: DismissCallback?): BottomSheetDialog {
        val host = host
        mode = host?.chatMode ?: 0
        if (mode == 1) host?.showPanel(0)
        val sheet = BottomSheetDialog(view.context)
        sheet.setContentView(view)
        if (expanded) sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheet.setOnDismissListener(DialogDismissListener(this, onDismiss))
        sheet.show()
        dialog = sheet
        return sheet
    }
}
