/*
 * Handles failure of a model download or delete task. It closes the progress dialog that the click
 * listener opened and then, unless the activity is finishing, shows an error dialog with the
 * exception's message and an OK button.
 */
package app.translate

import app.telegram.DismissClickListener
import com.google.android.gms.tasks.OnFailureListener
import com.soltetix.messenger.R
import com.soltetix.messenger.translate.SettingsTranslationActivity
import androidx.appcompat.app.AlertDialog

internal class DownloadFailureListener(
    private val dialog: AlertDialog,
    private val activity: SettingsTranslationActivity,
    private val type: Int
) : OnFailureListener {
    /**
     * Runs on the task's failure. The progress dialog is dismissed on every path, so it never
     * outlives the task.
     */
    override fun onFailure(e: Exception) {
        // As on success, nothing more is shown once the activity is finishing.
        if (this.activity.isFinishing) {
            this.dialog.dismiss()
            return
        }
        // LanguageItemClickListener passes 0 for downloads and 1 for deletions; both branches
        // currently build the same dialog.
        when (this.type) {
            0 -> {
                this.dialog.dismiss()
                val alertDialogBuilder = AlertDialog.Builder(this.activity)
                alertDialogBuilder.setTitle(R.string.error)
                // The message is a nullable String, so the exception's own text is shown as given,
                // with no fallback wording.
                alertDialogBuilder.setMessage(e.message)
                alertDialogBuilder.setPositiveButton(
                    R.string.ok,
                    DismissClickListener(3)
                )
                alertDialogBuilder.show()
            }
            else -> {
                this.dialog.dismiss()
                val alertDialogBuilder2 = AlertDialog.Builder(this.activity)
                alertDialogBuilder2.setTitle(R.string.error)
                alertDialogBuilder2.setMessage(e.message)
                alertDialogBuilder2.setPositiveButton(
                    R.string.ok,
                    DismissClickListener(3)
                )
                alertDialogBuilder2.show()
            }
        }
    }
}
