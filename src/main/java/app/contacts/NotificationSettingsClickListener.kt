/*
 * A click listener for the notification settings screen whose mode picks what a tap does. Modes 0,
 * 2, 3 and any other value copy one switch's checked state into a boolean preference. Mode 1 opens
 * the system notification settings page for this app.
 */
package app.contacts

import android.content.Intent
import android.view.View
import android.widget.Switch
import app.core.StringUtils
import com.soltetix.messenger.main.SettingsNotificationsActivity

class NotificationSettingsClickListener(val activity: SettingsNotificationsActivity, val mode: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (this.mode) {
            0 -> {
                val settings = activity.app.prefs
                // By the time the click listener runs, the switch has already toggled, so
                // isChecked is the new value the user just chose.
                val showNotifCheck = activity.binding.showSwitch.isChecked
                StringUtils.putBoolean(settings.prefs, "showNotifications", showNotifCheck)
                return
            }
            1 -> {
                // The package extra scopes the system screen to this app's channels; the null
                // second argument goes to the activity's startActivityTimed as passed.
                activity.startActivityTimed(
                    Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()),
                    null
                )
                return
            }
            2 -> {
                val settings2 = activity.app.prefs
                val soundCheck = activity.binding.soundSwitch.isChecked
                StringUtils.putBoolean(settings2.prefs, "notificationsSound", soundCheck)
                return
            }
            3 -> {
                val settings3 = activity.app.prefs
                val vibCheck = activity.binding.vibrateSwitch.isChecked
                StringUtils.putBoolean(settings3.prefs, "notificationsVibrate", vibCheck)
                return
            }
            else -> {
                // Every mode other than 0 to 3 lands here, so an unrecognised value writes the
                // in-app sounds key.
                val settings4 = activity.app.prefs
                val inappCheck = activity.binding.inAppSoundsSwitch.isChecked
                StringUtils.putBoolean(settings4.prefs, "inappSounds", inappCheck)
                return
            }
        }
    }
}
