package app.intruder

import android.view.View
import com.soltetix.messenger.lock.PasswordActivity

/** Kind 0: the close button while setting a code, leaves without one. Kind 1: the "forgot" link opens the help dialog. */
class PasswordClickListener(val activity: PasswordActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (kind == 0) {
            activity.finish()
        } else {
            activity.showHelpDialog()
        }
    }
}
