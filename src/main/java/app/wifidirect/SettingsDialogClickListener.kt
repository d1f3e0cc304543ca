/*
 * Opens a system settings screen when a dialog button is pressed. Action 0 opens Wi-Fi settings
 * and any other value opens location settings, both as a new task through the activity's
 * startActivitySafely.
 */
package app.wifidirect

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import com.soltetix.messenger.airmsg.AirMsgActivity

class SettingsDialogClickListener(
    @JvmField val activity: AirMsgActivity,
    @JvmField val action: Int
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (action) {
            0 -> {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivitySafely(intent, null)
            }
            else -> {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
                activity.startActivitySafely(intent, null)
            }
        }
    }
}
