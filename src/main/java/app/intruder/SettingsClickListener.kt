/*
 * Handles clicks on the lock settings switches and chooses the behaviour by mode: 0 for the lock
 * switch, 1 for the intruder switch, 2 for the selfie switch and any other value for secret
 * notifications. Each branch reads the switch after the click has already toggled it. It then
 * either updates Prefs itself and calls refreshSettings, or starts the next step in another
 * activity or dialog.
 */
package app.intruder

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import app.actions.Prefs
import androidx.core.content.ContextCompat
import app.media.MultiTypeHolder
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.lock.IntruderSelfieDialog
import com.soltetix.messenger.lock.PasswordActivity
import com.soltetix.messenger.lock.SettingsLockActivity

class SettingsClickListener(
    val settings: Prefs,
    val activity: SettingsLockActivity,
    val mode: Int
) : View.OnClickListener {

    /**
     * Same listener, taking its first two arguments in the other order.
     */
    constructor(activity: SettingsLockActivity, settings: Prefs, mode: Int) : this(settings, activity, mode)

    override fun onClick(view: View) {
        // Turning the lock on requires the app to be the default SMS app. If it is,
        // PasswordActivity starts with EXTRA_MODE 1 for request code 1; if not, the default SMS
        // request is made with code 2. Turning the lock off clears the password and logs LockOff.
        if (mode == 0) {
            val binding = activity.binding
            val isSwitchChecked = (binding.lockSwitch as SwitchCompat).isChecked
            if (isSwitchChecked && activity.app.isDefaultSmsApp()) {
                val intent = Intent(activity, PasswordActivity::class.java)
                intent.putExtra("com.soltetix.messenger.EXTRA_MODE", 1)
                activity.startActivityForResult(intent, 1)
            } else {
                val isChecked = (activity.binding.lockSwitch as SwitchCompat).isChecked
                if (isChecked) {
                    activity.app.requestDefaultSmsApp(activity, 2)
                } else {
                    settings.password = null
                    activity.refreshSettings(settings)
                    val event = App.AnalyticsEvent.LockOff
                    AppUtils.logEvent(activity, event)
                }
            }
        } else if (mode == 1) {
            // Same flow for the intruder switch, but with EXTRA_MODE 0 and code 3 for the default
            // SMS request; turning it off also clears the password.
            val binding = activity.binding
            val isSwitchChecked = (binding.intruderSwitch as SwitchCompat).isChecked
            if (isSwitchChecked && activity.app.isDefaultSmsApp()) {
                val intent = Intent(activity, PasswordActivity::class.java)
                intent.putExtra("com.soltetix.messenger.EXTRA_MODE", 0)
                activity.startActivityForResult(intent, 1)
            } else {
                val isChecked = (activity.binding.intruderSwitch as SwitchCompat).isChecked
                if (isChecked) {
                    activity.app.requestDefaultSmsApp(activity, 3)
                } else {
                    settings.password = null
                    activity.refreshSettings(settings)
                    val event = App.AnalyticsEvent.LockOff
                    AppUtils.logEvent(activity, event)
                }
            }
        } else if (mode == 2) {
            // The selfie option works only with a password set. Without one, the switch is reset
            // and a dialog offers the intruder switch through SettingsActionCallback index 0.
            val passwordSetting = settings.password
            if (passwordSetting != null) {
                val prefsInstance = settings.prefs
                val isSelfieEnabled = prefsInstance.getBoolean("intruderSelfie", false)
                
                // Only turning the option on needs permissions. Unless camera, fine and coarse
                // location are all granted, IntruderSelfieDialog starts for request code 4 and the
                // stored value stays as it is.
                if (!isSelfieEnabled) {
                    val permissions = arrayListOf("android.permission.CAMERA")
                    permissions.add("android.permission.ACCESS_FINE_LOCATION")
                    permissions.add("android.permission.ACCESS_COARSE_LOCATION")
                    
                    val allGranted = permissions.all { 
                        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED 
                    }
                    
                    if (!allGranted) {
                        activity.startActivityForResult(Intent(activity, IntruderSelfieDialog::class.java), 4)
                        return
                    }
                }
                
                // The new state is the stored flag inverted, not the switch's checked state.
                val nextState = !prefsInstance.getBoolean("intruderSelfie", false)
                activity.setIntruderSelfie(nextState)
                activity.refreshSettings(settings)
            } else {
                val switchCompat = activity.binding.selfieSwitch as SwitchCompat
                switchCompat.setChecked(false)
                val title = activity.getString(R.string.intruder_permission_title)
                val message = activity.getString(R.string.intruder_permission_message)
                val icon = MultiTypeHolder(activity, R.drawable.ic_dialog_intruder, title, message)
                icon.setupCloseButton(null)
                val actionText = activity.getString(R.string.intruder_permission_action)
                val actionCallback = SettingsActionCallback(activity, 0)
                icon.setupButtonWithIcon(actionText, 0, actionCallback)
                icon.showDialog()
            }
        } else {
            // Stores the switch's checked state as secretNotifications; apply writes it in the
            // background.
            val binding = activity.binding
            val isSwitchChecked = (binding.secretNotificationsSwitch as SwitchCompat).isChecked
            val prefsManager = settings.prefs
            val prefsEditor = prefsManager.edit()
            prefsEditor.putBoolean("secretNotifications", isSwitchChecked).apply()
            activity.refreshSettings(settings)
        }
    }
}
