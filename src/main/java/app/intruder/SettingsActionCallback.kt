/*
 * Runs a settings dialog action. Index 0 clicks the intruder switch as if tapped, which toggles it
 * and fires its click listener; any other index opens IntruderActivity.
 */
package app.intruder

import android.content.Intent
import androidx.appcompat.widget.SwitchCompat
import com.soltetix.messenger.lock.IntruderActivity
import com.soltetix.messenger.lock.SettingsLockActivity

class SettingsActionCallback(
    val activity: SettingsLockActivity,
    val index: Int
) : () -> Unit {

    override fun invoke() {
        if (index == 0) {
            val binding = activity.binding
            val switchCompat = binding.intruderSwitch as SwitchCompat
            switchCompat.performClick()
        } else {
            val intent = Intent(activity, IntruderActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
