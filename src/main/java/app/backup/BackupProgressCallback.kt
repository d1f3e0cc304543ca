/*
 * Drives the backup screen's views from reports sent by background tasks, as a two-argument
 * function. In the two progress modes, the first argument is a percentage and the second is a
 * nullable exception. Reaching 100, or receiving an exception, ends the run: the detail text comes
 * back, the bar is hidden and the buttons are re-enabled. The remaining mode receives the newest
 * backup's Drive file and its date, and stores the file in the restore button's tag, where the
 * restore click reads it back.
 */
package app.backup

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.api.services.drive.model.File
import com.soltetix.messenger.R
import com.soltetix.messenger.backup.SettingsBackupActivity
import java.text.DateFormat
import java.util.Date

// mode: 0 = backup progress, 1 = restore progress, otherwise last backup info (file, date)
class BackupProgressCallback(private val activity: SettingsBackupActivity, private val mode: Int) : (Any?, Any?) -> Any? {

    override fun invoke(first: Any?, second: Any?): Any? {
        when (mode) {
            0 -> {
                // Throws if first is null or not an Int. For example, invoke(40, null) only moves
                // the bar to 40, while invoke(100, null) ends the run and refreshes the screen.
                val progress = first as Int
                val exception = second as Exception?
                if (progress == 100 || exception != null) {
                    (activity.binding.detailText as TextView).visibility = View.VISIBLE
                    (activity.binding.progressBar as ProgressBar).visibility = View.GONE
                    (activity.binding.backupButton as Button).isEnabled = true

                    // An exception's message replaces the detail text instead of calling
                    // refreshUi.
                    if (exception != null) {
                        (activity.binding.detailText as TextView).text = exception.message
                    } else {
                        activity.refreshUi()
                    }
                } else {
                    (activity.binding.progressBar as ProgressBar).progress = progress
                }
            }
            // A restore disables both buttons when it starts, so both are re-enabled here.
            1 -> {
                val progress = first as Int
                val exception = second as Exception?
                if (progress == 100 || exception != null) {
                    (activity.binding.detailText as TextView).visibility = View.VISIBLE
                    (activity.binding.progressBar as ProgressBar).visibility = View.GONE
                    (activity.binding.restoreButton as Button).isEnabled = true
                    (activity.binding.backupButton as Button).isEnabled = true

                    if (exception != null) {
                        (activity.binding.detailText as TextView).text = exception.message
                    } else {
                        activity.refreshUi()
                    }
                } else {
                    (activity.binding.progressBar as ProgressBar).progress = progress
                }
            }
            else -> {
                val file = first as File
                // A null date means no backup exists: the summary shows the no-backups text and
                // the restore button is disabled, though the file still goes into its tag.
                val lastModified = second as Date?

                (activity.binding.detailText as TextView).text = (activity.getString(
                    R.string.settings_item_backup_status_summary,
                    lastModified?.let {
                        // Formats short date and short time in the device's default locale.
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(it)
                    } ?: activity.getString(R.string.settings_item_backup_status_no_backups)))
                (activity.binding.restoreButton as Button).isEnabled = lastModified != null
                (activity.binding.restoreButton as Button).tag = file
            }
        }
        // Unit satisfies the Any? return type, so callers get no meaningful result.
        return Unit
    }
}
