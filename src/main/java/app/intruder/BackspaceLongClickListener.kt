package app.intruder

import android.view.View
import com.soltetix.messenger.lock.CalculatorActivity

/** Kind 0: a long press on the calculator's backspace clears the whole entry, like AC. */
class BackspaceLongClickListener(val activity: CalculatorActivity, val kind: Int) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        activity.onKeyPressed("AC")
        return true
    }
}
