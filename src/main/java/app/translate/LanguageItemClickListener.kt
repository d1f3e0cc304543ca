/*
 * Handles a tap on a language row in the translation settings. It deletes or downloads that
 * language's ML Kit translation model, depending on the delete flag. Each path shows a blocking
 * progress dialog and starts a RemoteModelManager task. The task's success listener, through
 * LanguageDialogCallback, updates the activity's language list, and its failure listener,
 * DownloadFailureListener, reports the error; both close the dialog.
 */
package app.translate

import android.graphics.drawable.ColorDrawable
import android.view.View
import app.listener.CallbackAdapter
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.translate.SettingsTranslationActivity
import androidx.appcompat.app.AlertDialog

internal class LanguageItemClickListener(
    private val delete: Boolean,
    private val activity: SettingsTranslationActivity,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The delete path needs no network check because it removes a local model.
        if (delete) {
            // position indexes Translator.LANGUAGES, and the pair's first element is the language
            // tag given to ML Kit.
            val str = Translator.LANGUAGES[position].first as String
            val alertDialogBuilder = AlertDialog.Builder(this.activity)
            // Not cancelable, so only the task's success or failure listener can close this
            // dialog.
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setView(R.layout.dialog_progress)
            val create = alertDialogBuilder.show()
            val win = create.window
            if (win != null) {
                // A transparent window background, so only the progress layout itself is visible.
                win.setBackgroundDrawable(ColorDrawable(0))
            }
            AppUtils.logDebug(
                "SettingsTranslationActivity.deleteModel",
                "Deleting $str"
            )
            // fromLanguageTag returns null for a tag ML Kit does not support, and !! then throws
            // before any task starts.
            val task = RemoteModelManager.getInstance().deleteDownloadedModel(
                TranslateRemoteModel.Builder(TranslateLanguage.fromLanguageTag(str)!!).build()
            ).addOnSuccessListener(
                CallbackAdapter(
                    LanguageDialogCallback(
                        create,
                        this.activity,
                        str,
                        1
                    ), 14
                )
            )
            // Type 1 marks a deletion for the failure listener.
            task.addOnFailureListener(
                DownloadFailureListener(
                    create,
                    this.activity,
                    1
                )
            )
            return
        }
        val str2 = Translator.LANGUAGES[position].first as String
        // A download needs the network, so without it the user sees the no-internet dialog and no
        // task starts.
        if (!this.activity.app.isNetworkConnected) {
            this.activity.showNoInternetDialog()
            return
        }
        val alertDialogBuilder2 = AlertDialog.Builder(this.activity)
        alertDialogBuilder2.setCancelable(false)
        alertDialogBuilder2.setView(R.layout.dialog_progress)
        val create2 = alertDialogBuilder2.show()
        val win2 = create2.window
        if (win2 != null) {
            win2.setBackgroundDrawable(ColorDrawable(0))
        }
        AppUtils.logDebug(
            "SettingsTranslationActivity.downloadModel",
            "Downloading $str2"
        )
        // Default DownloadConditions add no Wi-Fi or charging requirement.
        val task2 = RemoteModelManager.getInstance().download(
            TranslateRemoteModel.Builder(TranslateLanguage.fromLanguageTag(str2)!!).build(),
            DownloadConditions.Builder().build()
        ).addOnSuccessListener(
            CallbackAdapter(
                LanguageDialogCallback(
                    create2,
                    this.activity,
                    str2,
                    0
                ), 13
            )
        )
        // Type 0 marks a download for the failure listener.
        task2.addOnFailureListener(
            DownloadFailureListener(
                create2,
                this.activity,
                0
            )
        )
    }
}
