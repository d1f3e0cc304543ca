package dialogs

import android.content.DialogInterface

/** A dialog button that only closes its dialog; kind tells the dialogs apart (1 registration, 2 provider error). */
class DismissClickListener(val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
