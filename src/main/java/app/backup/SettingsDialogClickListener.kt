/*
 * Routes a dialog click to one of several screens, chosen by action, and casts target to the type
 * that action needs; a mismatched target throws. The which argument is the chosen item index for
 * the frequency and media dialogs, and it is ignored by the permission and function actions.
 */
package app.backup

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import app.chat.ui.ChatBaseActivity
import app.sync.MessageSyncUtils
import androidx.core.app.ActivityCompat
import com.facebook.login.DeviceAuthDialog
import com.soltetix.messenger.backup.SettingsBackupActivity
import com.soltetix.messenger.lock.SettingsLockActivity

class SettingsDialogClickListener(private val target: Any,
                                  val action: Int) : DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            0 -> {
                val activity = target as SettingsBackupActivity
                // Stores the chosen frequency index in the shared preferences
                activity.app.prefs.prefs.edit().putInt("backupFrequency", which).apply()
                (activity.binding.frequencyText as TextView).setText(activity.frequencies[which])
                // Rereads the value just stored; apply updates the in-memory preferences at once,
                // so this equals which.
                MessageSyncUtils.updateBackupSchedule(activity, activity.app.prefs.prefs.getInt("backupFrequency", 2))
                // Single-choice items do not close the dialog on their own, so it is dismissed
                // here.
                dialog?.dismiss()
            }
            1 -> {
                val activity = target as ChatBaseActivity
                // Item 0 picks an image with request code 1; any other item picks a video.
                return if (which == 0) {
                    activity.startActivityTimed(
                        Intent(Intent.ACTION_PICK)
                            .setType("image/*"), 1)
                } else {
                    activity.pickVideo()
                }
            }
            2 -> {
                val activity = target as SettingsLockActivity
                // Request code 5 tags the permission result for the lock screen activity.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION),
                    5)
            }
            3 -> {
                // Action 3 treats target as a one-argument function and calls it with null.
                @Suppress("UNCHECKED_CAST")
                (target as (Any?) -> Any?).invoke(null)
            }
            else -> {
                // Left out: the Facebook SDK's own device-login dialog click (DeviceAuthDialog.n), SDK-private, not callable.
            }
        }
    }
}
