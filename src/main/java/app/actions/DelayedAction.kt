package app.actions

import android.content.Intent
import com.soltetix.messenger.main.MainActivity
import com.soltetix.messenger.main.ProfileActivity

/**
 * Runnable posted with a value, a kind and a target. Kind 1: backup progress, see below. Kind 4: the settings tab of MainActivity
 * was selected, so the pager returns to page [value] and the profile and settings screen opens.
 */
class DelayedAction(val value: Int, val kind: Int, val target: Any) : Runnable {

    override fun run() {
        when (kind) {
            // Kind 1: a backup or restore progress value for the backup screen (posted by MessengerCallback 3).
            1 -> (target as app.backup.BackupProgressCallback).invoke(value, null)
            4 -> {
                val activity = target as MainActivity
                activity.binding.viewPager.currentItem = value
                activity.startActivity(Intent(activity, ProfileActivity::class.java))
            }
        }
    }
}
