package app.contacts

import android.content.Intent
import android.view.View
import android.widget.Switch
import app.core.StringUtils
import com.soltetix.messenger.main.SettingsNotificationsActivity

/**
 * mode chooses which switch is saved. Each click stores that switch's current state under its own
 * preference key.
 */
class NotificationSettingsClickListener(val activity: SettingsNotificationsActivity, val mode: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (this.mode) {
            0 -> {
                val ZERO3 = SettingsNotificationsActivity.DEFAULT_INDEX
                val settings = activity.getAppState().getSettings()
                // Throws ClassCastException if this binding field is not a Switch.
                val showNotifCheck = (activity.binding.d as Switch).isChecked
                StringUtils.putBoolean(settings.preferences, "showNotifications", showNotifCheck)
                return
            }
            1 -> {
                val ZERO = SettingsNotificationsActivity.DEFAULT_INDEX
                // Opens the system notification settings for this app; the extra names the package
                // to show.
                activity.startActivityTimed(
                    Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()),
                    null
                )
                return
            }
            2 -> {
                val ZERO4 = SettingsNotificationsActivity.DEFAULT_INDEX
                val settings2 = activity.getAppState().getSettings()
                val soundCheck = (activity.binding.f as Switch).isChecked
                StringUtils.putBoolean(settings2.preferences, "notificationsSound", soundCheck)
                return
            }
            3 -> {
                val ZERO2 = SettingsNotificationsActivity.DEFAULT_INDEX
                val settings3 = activity.getAppState().getSettings()
                val vibCheck = (activity.binding.g as Switch).isChecked
                StringUtils.putBoolean(settings3.preferences, "notificationsVibrate", vibCheck)
                return
            }
            else -> {
                val ZERO5 = SettingsNotificationsActivity.DEFAULT_INDEX
                val settings4 = activity.getAppState().getSettings()
                val inappCheck = (activity.binding.b as Switch).isChecked
                StringUtils.putBoolean(settings4.preferences, "inappSounds", inappCheck)
                return
            }
        }
    }
}
