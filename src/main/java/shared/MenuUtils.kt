package shared

import android.view.MenuItem
import android.view.View
import app.actions.BaseActivity

/** Menu helpers of the chat screens. */
object MenuUtils {
    /**
     * BaseActivity.styleMenuItem in its compiled default-argument form: [defaults] is the mask,
     * and the arguments it leaves to their defaults arrive as 0 and null already.
     */
    @JvmStatic
    fun styleMenuItem(activity: BaseActivity, menuItem: MenuItem?, resId: Int, text: String?, defaults: Int): View? =
        BaseActivity.styleMenuItem(activity, menuItem, resId, text)
}
