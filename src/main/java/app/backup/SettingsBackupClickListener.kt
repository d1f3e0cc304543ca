/*
 * Handles the backup screen's buttons, with one listener instance per action. The sign-in toggle
 * either launches Google sign-in asking for Drive app-data access, or signs out and resets the
 * helper and the schedule. Restore and back-up-now follow one pattern: put the views in a busy
 * state, disable both buttons, report 0 through a BackupProgressCallback, then start a background
 * task with the Drive client, a Handler and that callback. Without a Drive client, restore reports
 * an error at once, while back-up-now taps the sign-in switch instead.
 */
package app.backup

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.actions.ActionTask
import androidx.appcompat.app.AlertDialog
import app.sync.MessageSyncUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.backup.SettingsBackupActivity

// action: 0 = toggle Drive sign-in, 1 = pick frequency, 2 = restore, otherwise back up now
class SettingsBackupClickListener(
    private val activity: SettingsBackupActivity,
    val action: Int) : View.OnClickListener
{
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                // A switch toggles its checked state before its click listener runs, so checked
                // means the user has just turned backup on.
                if ((activity.binding.backupSwitch as SwitchCompat).isChecked) {
                    val googleSignInClient = GoogleSignIn.getClient(
                        activity.applicationContext,
                        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(Scope(DriveScopes.DRIVE_APPDATA))
                            .build())
                    // Request code 1 identifies the sign-in result when it returns to the
                    // activity.
                    activity.startActivityTimed(googleSignInClient.signInIntent, 1)
                } else {
                    GoogleSignIn.getClient(
                        activity.applicationContext,
                        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build())
                        .signOut()
                    // A fresh BackupHelper replaces the signed-in one before the UI is refreshed
                    // and the schedule is set to 0.
                    activity.backup = BackupHelper(activity)
                    activity.refreshUi()
                    MessageSyncUtils.updateBackupSchedule(activity, 0)
                }
            }
            1 -> {
                val backupDialog = AlertDialog.Builder(activity)
                backupDialog.setTitle(R.string.settings_item_backup_frequency_title)
                // Preselects the stored index, or 2 when none is saved. A pick goes to
                // SettingsDialogClickListener action 0, which saves it and reschedules.
                backupDialog.setSingleChoiceItems(
                    activity.frequencies,
                    activity.app.prefs.prefs.getInt("backupFrequency", 2),
                    SettingsDialogClickListener(activity, 0))
                // A null listener still lets Cancel dismiss the dialog.
                backupDialog.setNegativeButton(R.string.dialog_cancel, null)
                backupDialog.show()
            }
            2 -> {
                (activity.binding.statusText as TextView).setText(R.string.settings_item_backup_status_restoring)
                (activity.binding.detailText as TextView).visibility = View.GONE
                (activity.binding.progressBar as ProgressBar).visibility = View.VISIBLE
                (activity.binding.restoreButton as Button).isEnabled = false
                (activity.binding.backupButton as Button).isEnabled = false
                (activity.binding.progressBar as ProgressBar).progress = 0
                val backup = activity.backup
                // The tag is set by BackupProgressCallback's last-backup mode; this cast throws if
                // no file was stored.
                val file = (activity.binding.restoreButton as Button).tag as File
                val callback = BackupProgressCallback(activity, 1)
                val drive = backup.drive
                if (drive == null) {
                    // Reports the error through the same callback, which hides the bar, re-enables
                    // both buttons and shows the message.
                    callback.invoke(0, Exception("Not logged in"))
                } else {
                    // Restore posts to the main looper directly, while back-up-now below prefers
                    // the calling thread's looper.
                    val handler = Handler(Looper.getMainLooper())
                    // Progress 0 with no exception only resets the bar and leaves the busy state
                    // in place.
                    callback.invoke(0, null)
                    AppUtils.getApp(backup.context)
                    App.runInBackground(RestoreTask(drive, file, callback, handler, backup), null)
                }
            }
            else -> {
                // With no Drive client, this simulates a tap on the backup switch, which toggles
                // it and fires its click listener, instead of backing up.
                if (activity.backup.drive == null) {
                    (activity.binding.backupSwitch as SwitchCompat).performClick()
                } else {
                    (activity.binding.statusText as TextView).setText(R.string.settings_item_backup_status_backing_up)
                    (activity.binding.detailText as TextView).visibility = View.GONE
                    (activity.binding.progressBar as ProgressBar).visibility = View.VISIBLE
                    (activity.binding.restoreButton as Button).isEnabled = false
                    (activity.binding.backupButton as Button).isEnabled = false
                    (activity.binding.progressBar as ProgressBar).progress = 0
                    val backup = activity.backup
                    val callback = BackupProgressCallback(activity, 0)
                    // Progress is posted to the calling thread's looper, or the main one if it has none
                    val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
                    callback.invoke(0, null)
                    AppUtils.getApp(backup.context)
                    // Runs ActionTask action 2 in the background with the current helper, the
                    // handler and a mode-0 callback.
                    App.runInBackground(ActionTask(backup, 2, handler, callback), null)
                }
            }
        }
    }
}
