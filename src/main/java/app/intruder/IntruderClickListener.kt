package app.intruder

import android.app.Activity
import android.view.View
import com.soltetix.messenger.lock.IntruderSelfieDialog

/** Kind 0: close the prompt. Kind 1: agree, so the lock settings ask for the camera and location permissions. */
class IntruderClickListener(val dialog: IntruderSelfieDialog, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (kind == 1) {
            dialog.setResult(Activity.RESULT_OK)
        }
        dialog.finish()
    }
}
