/*
 * Applies asynchronous results to ProfileActivity's views; mode 1 is the callback
 * ProfileClickListener passes to TelegramConnector.
 */
package app.contacts

import android.content.Intent
import com.soltetix.messenger.main.ProfileActivity

// Result callbacks for ProfileActivity, selected by mode.
class ProfileCallback(private val activity: ProfileActivity, private val mode: Int) : (Any?) -> Unit {
    override operator fun invoke(data: Any?) {
        when (mode) {
            // A null or non-Intent result throws here.
            0 -> activity.startActivityTimed((data as Intent?)!!, null)
            1 -> {
                activity.binding.telegramSwitch.isChecked = data as Boolean
                activity.setupShortcuts()
            }
            2 ->  {
                // A null result shows an empty label, and 5 shows "5".
                activity.binding.contactsItem.text = (data as Int?)?.toString() ?: ""
            }
            else -> {
                activity.snapAvatarToCenter(0)
                activity.binding.avatarList.adapter?.notifyDataSetChanged()
            }
        }
    }
}
