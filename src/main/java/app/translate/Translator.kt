/*
 * Holds one text and the state of translating it with ML Kit, and runs the steps that
 * TranslationCallback chains together. translate starts detectSourceLanguage, which either
 * identifies the language or, once sourceLang is known, lists downloaded models for the target
 * picker. downloadModels first asks the user to confirm, then fetches missing models one language
 * at a time. translateText builds an ML Kit translator from sourceLang and targetLang and
 * translates text. Results come back through ML Kit Task listeners, and sourceLang and targetLang
 * are mutable fields that every step reads or writes, so both must be set before translateText
 * runs.
 */
package app.translate

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import app.actions.BaseActivity
import app.actions.DismissListener
import app.actions.MultiTask
import app.actions.PremiumPurchaseCallback
import app.chat.ui.CallbackHub
import app.media.MultiTypeHolder
import app.listener.CallbackAdapter
import app.telegram.ClickListener
import app.ui.media.MediaHelper
import app.wifidirect.LanguagePickListener
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import kotlin.jvm.internal.Ref

/**
 * One instance tracks a single translation request. The same instance is passed through every
 * callback of the flow, so a field changed in one step is seen by the next.
 */
class Translator(
    val text: String
) {

    /**
     * Null until identification or the user supplies the original language. While it is null,
     * detectSourceLanguage runs language identification.
     */
    var sourceLang: String? = null
    /**
     * Null means no target is chosen, which is also the state after the user picks "original".
     */
    var targetLang: String? = null
    /**
     * Cleared when the user asks for the original text.
     */
    var translatedText: String? = null

    /** Translates the text: the flow starts by finding its language (detectSourceLanguage). */
    fun translate(activity: ComponentActivity, cb: (Translator) -> Unit) = detectSourceLanguage(activity, cb)

    /**
     * Identification runs only while sourceLang is null. Once it is set, the call moves on to
     * listing downloaded models so the user can pick a target (TranslationCallback step 1).
     */
    fun detectSourceLanguage(activity: ComponentActivity, cb: (Translator) -> Unit) {
        if (sourceLang == null) {
            val identifier = LanguageIdentification.getClient()
            // Success goes to step 0 and failure to MultiTask. The identifier is closed on
            // completion whatever the outcome, so it is not reused across calls.
            identifier.identifyLanguage(text)
                .addOnSuccessListener(
                    CallbackAdapter(
                        TranslationCallback(activity, this, cb, 0),
                        17
                    )
                )
                .addOnFailureListener(MultiTask(this, 3, activity, cb))
                .addOnCompleteListener { identifier.close() }
        } else {
            MediaHelper.downloadTranslationModels(
                activity,
                TranslationCallback(activity, this, cb, 1)
            )
        }
    }

    /**
     * Works in two phases chosen by downloaded. False only shows a confirmation for the given
     * languages; true fetches the model for the first language and passes the whole list to the
     * success callback. Unsupported tags are skipped by recursing on the tail, so ["xx", "de"]
     * becomes ["de"], and an empty list means nothing is left to fetch, so translateText runs.
     */
    fun downloadModels(
        languages: List<String>,
        downloaded: Boolean,
        activity: ComponentActivity,
        cb: (Translator) -> Unit
    ) {
        if (downloaded) {
            if (languages.isNotEmpty()) {
                val lang = TranslateLanguage.fromLanguageTag(languages[0])
                if (lang == null) {
                    // Skip languages the translator does not support
                    downloadModels(
                        languages.subList(1, languages.size),
                        true,
                        activity,
                        cb
                    )
                    return
                }
                // The dialog is held in a Ref so the dismiss listener and both download listeners
                // share one mutable reference. That reference is filled only after show() returns.
                val progressDialog = Ref.ObjectRef<Dialog?>()
                progressDialog.element = AlertDialog.Builder(activity).apply {
                    setCancelable(false)
                    setView(R.layout.dialog_progress)
                    setOnDismissListener(DismissListener(progressDialog, 2))
                }.show()
                // Color 0 is fully transparent, which removes the window's default background
                // behind the progress layout.
                progressDialog.element?.window?.setBackgroundDrawable(ColorDrawable(0))
                AppUtils.logDebug("Translation.downloadModels", "Downloading ${languages[0]}")
                // Default download conditions set no Wi-Fi or charging requirement.
                RemoteModelManager.getInstance()
                    .download(
                        TranslateRemoteModel.Builder(lang).build(),
                        DownloadConditions.Builder().build()
                    )
                    .addOnSuccessListener(
                        CallbackAdapter(
                            PremiumPurchaseCallback(
                                activity,
                                progressDialog,
                                this,
                                languages,
                                cb
                            ),
                            15
                        )
                    )
                    .addOnFailureListener(
                        CallbackHub(
                            activity,
                            progressDialog,
                            this
                        )
                    )
            } else {
                translateText(activity, cb)
            }
            return
        }

        // Offline, the confirmation is not shown at all. The no-internet dialog appears only when
        // the activity is a BaseActivity; otherwise the call does nothing.
        if (AppUtils.getApp(activity).isNetworkConnected) {
            val dialog = MultiTypeHolder(
                activity,
                R.drawable.ic_translate,
                activity.getString(R.string.download_language),
                activity.getString(R.string.to_perform_translation)
            ).apply {
                setupCloseButton(null)
                // The button's listener receives the same languages list and cb, which carry the
                // flow on once the user confirms the download.
                setupButtonWithIcon(
                    activity.getString(R.string.download_string),
                    0,
                    LanguagePickListener(this@Translator, languages, activity, cb, 3)
                )
                finishSetup()
            }
            dialog.showDialog()
        } else {
            (activity as?
                    BaseActivity)?.showNoInternetDialog()
        }
    }

    /**
     * Requires sourceLang and targetLang to be non-null, since the !! checks throw otherwise. An
     * unsupported tag on either side dismisses the progress dialog, shows the error dialog and
     * returns from translateText itself, because run is inline and its return is non-local.
     */
    fun translateText(activity: Activity, cb: (Translator) -> Unit) {
        val translateProgressDialog = AlertDialog.Builder(activity).apply {
            setCancelable(false)
            setView(R.layout.dialog_progress)
        }.show()
        translateProgressDialog.window?.setBackgroundDrawable(ColorDrawable(0))
        // The progress text view is looked up by id and may be absent, so a null result is
        // tolerated.
        val progress: TextView? = translateProgressDialog.findViewById(R.id.progress_text)
        progress?.setText(R.string.translating)
        AppUtils.logDebug(
            "Translation.translateInternal",
            "Translating $text from $sourceLang to $targetLang"
        )
        val translator = Translation.getClient(
            TranslatorOptions.Builder()
                .setSourceLanguage(
                    TranslateLanguage.fromLanguageTag(sourceLang!!)
                        ?: run {
                            Exception("Unsupported language $sourceLang")
                            translateProgressDialog.dismiss()
                            showErrorDialog(activity)
                            return
                        }
                )
                .setTargetLanguage(
                    TranslateLanguage.fromLanguageTag(targetLang!!)
                        ?: run {
                            Exception("Unsupported language $sourceLang")
                            translateProgressDialog.dismiss()
                            showErrorDialog(activity)
                            return
                        }
                )
                .build()
        )
        // The ML Kit translator is closed once the task completes, on success or on failure.
        translator.translate(text)
            .addOnSuccessListener(
                CallbackAdapter(
                    TranslatedTextHandler(
                        translateProgressDialog,
                        activity,
                        this,
                        cb
                    ),
                    16
                )
            )
            .addOnFailureListener(CallbackHub(7, this, activity))
            .addOnCompleteListener { translator.close() }
    }

    companion object {

        /**
         * Pairs each language tag with the display name shown for it.
         */
        val LANGUAGES = arrayOf(
            Pair("af", "Afrikaans"),
            Pair("ar", "عرب,ى"),
            Pair("be", "Беларуская"),
            Pair("bg", "български"),
            Pair("bn", "বাংলা"),
            Pair("ca", "Català"),
            Pair("cs", "Čeština"),
            Pair("cy", "Cymraeg"),
            Pair("da", "Dansk"),
            Pair("de", "Deutsche"),
            Pair("el", "Ελληνικά"),
            Pair("en", "English"),
            Pair("eo", "Esperanto"),
            Pair("es", "Español"),
            Pair("et", "Eestlane"),
            Pair("fa", "فارس,ی"),
            Pair("fi", "Suomalainen"),
            Pair("fr", "Français"),
            Pair("ga", "Gaeilge"),
            Pair("gl", "Galego"),
            Pair("gu", "ગુજરાતી"),
            Pair("he", "עִברִי,ת"),
            Pair("hi", "הינדי,ת"),
            Pair("hr", "Hrvatski"),
            Pair("ht", "Ayisyen"),
            Pair("hu", "Magyar"),
            Pair("id", "Bahasa Indonesia"),
            Pair("is", "Íslenska"),
            Pair("it", "Italiano"),
            Pair("ja", "日本語"),
            Pair("ka", "ქართული"),
            Pair("kn", "ಕನ್ನಡ"),
            Pair("ko", "한국어"),
            Pair("lt", "Lietuvis"),
            Pair("lv", "Latvietis"),
            Pair("mk", "Македонски"),
            Pair("mr", "मराठी"),
            Pair("ms", "Bahasa Melayu"),
            Pair("mt", "Malti"),
            Pair("nl", "Nederlands"),
            Pair("no", "Norsk"),
            Pair("pl", "Polskie"),
            Pair("pt", "Português"),
            Pair("ro", "Română"),
            Pair("ru", "Pусский"),
            Pair("sk", "Slovenčina"),
            Pair("sl", "Slovenščina"),
            Pair("sq", "Shqiptare"),
            Pair("sv", "Svenska"),
            Pair("sw", "Kiswahili"),
            Pair("ta", "தமிழ்"),
            Pair("te", "తెలుగు"),
            Pair("th", "ไทย"),
            Pair("tl", "Tagalog"),
            Pair("tr", "Türk"),
            Pair("uk", "Український"),
            Pair("ur", "ارد,و"),
            Pair("vi", "Tiếng Việt"),
            Pair("zh", "中國人")
        )

        /**
         * Shown by translateText when a language tag is unsupported; it uses the generic error
         * title and the connection-error message.
         */
        fun showErrorDialog(activity: Activity) {
            AlertDialog.Builder(activity).apply {
                setTitle(R.string.error)
                setMessage(R.string.connection_error)
                setPositiveButton(R.string.okay, ClickListener(2))
            }.show()
        }
    }
}
