/*
 * Handles success of a model download or delete. It closes the progress dialog and, if the
 * activity is still alive, adds the language tag to the activity's languages list (type 0) or
 * removes it (any other type), then redraws the whole list.
 */
package app.translate

import com.soltetix.messenger.translate.SettingsTranslationActivity
import i4.ResultCallback
import androidx.appcompat.app.AlertDialog

internal class LanguageDialogCallback(
    private val dialog: AlertDialog,
    private val activity: SettingsTranslationActivity,
    private val language: String,
    private val type: Int
) : ResultCallback {
    override fun invoke(result: Any?): Any? {
        // Dismissed before the finishing check so the dialog is closed even when the activity is
        // going away.
        dialog.dismiss()
        if (!activity.isFinishing) {
            val settingsTranslationActivity: SettingsTranslationActivity = this.activity
            val str = this.language
            when (type) {
                0 -> {
                    settingsTranslationActivity.languages.add(str)
                    settingsTranslationActivity.binding.recyclerView.adapter?.notifyDataSetChanged()
                }
                else -> {
                    // Removes only the first matching entry, if any; a missing tag leaves the list
                    // unchanged.
                    settingsTranslationActivity.languages.remove(str)
                    settingsTranslationActivity.binding.recyclerView.adapter?.notifyDataSetChanged()
                }
            }
        }
        // The callback contract returns a value, so Unit is returned once the work is done.
        return Unit
    }
}
