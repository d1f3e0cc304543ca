/*
 * Drives the interactive translation of one Translator as a chain of steps. Each instance handles
 * one result for the step chosen by id, and when more input is needed it hands a new instance for
 * the next step to MediaHelper, ML Kit's RemoteModelManager or back into Translator. An identified
 * or picked source language leads to the target-language picker. That choice leads to a check of
 * downloaded models, which either starts the translation or asks for model downloads. The shared
 * Translator src carries sourceLang and targetLang between steps, and cb is passed along unchanged
 * until it receives the finished Translator.
 */
package app.translate

import androidx.activity.ComponentActivity
import app.chat.ui.CallbackHub
import app.listener.CallbackAdapter
import app.ui.media.MediaHelper
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R

/**
 * One step of the translation flow; [id] selects the step:
 * 0 identified language, 1 and 3 downloaded languages, 2 picked target language,
 * 4 downloaded models, 5 picked original language.
 */
internal class TranslationCallback(
    private val activity: ComponentActivity,
    private val src: Translator,
    val cb: (Translator) -> Unit,
    private val id: Int
) : (Any?) -> Unit {

    /**
     * Builds the target-language step (id 2). It differs from the next constructor only in
     * parameter order, so swapping cb and activity at a call site selects the other step without
     * any compile error.
     */
    constructor(translator: Translator, cb: (Translator) -> Unit, activity: ComponentActivity) : this(
        activity,
        translator,
        cb,
        2
    )

    /**
     * Builds the original-language step (id 5), reached from the picker that opens when language
     * identification gives no answer.
     */
    constructor(translator: Translator, activity: ComponentActivity, cb: (Translator) -> Unit) : this(
        activity,
        translator,
        cb,
        5
    )

    override fun invoke(langs: Any?) {
        when (id) {
            0 -> {
                val lang = langs as String?
                if (activity.isFinishing) return
                // "und" is what ML Kit language identification returns when it cannot tell the
                // language, so the user is shown the downloaded languages and asked to pick the
                // original (step 3).
                if (lang == "und") {
                    MediaHelper.downloadTranslationModels(
                        activity,
                        TranslationCallback(activity, src, cb, 3)
                    )
                } else {
                    AppUtils.logDebug(
                        "Translation.translate",
                        "Identified original language as $lang"
                    )
                    // Storing the language before calling detectSourceLanguage makes that method
                    // skip identification and go straight to listing downloaded models for the
                    // target picker (step 1).
                    src.sourceLang = lang
                    src.detectSourceLanguage(activity, cb)
                }
            }

            1 -> {
                val downloadedLangs = langs as List<String>
                // The current targetLang is passed as the preselected choice, and the pick comes
                // back through the id-2 constructor.
                MediaHelper.showLanguagePicker(
                    activity,
                    R.string.translate_to,
                    src.targetLang,
                    downloadedLangs,
                    TranslationCallback(src, cb, activity)
                )
            }

            2 -> {
                val lang = langs as String?
                if (lang != null) {
                    src.targetLang = lang
                    // "original" means showing the untranslated text. The target and any earlier
                    // translation are cleared and cb is called at once, with no model check.
                    if (lang == "original") {
                        src.targetLang = null
                        src.translatedText = null
                        cb.invoke(src)
                        return
                    }
                    AppUtils.logDebug(
                        "Translation.translate",
                        "Picked target language as ${src.targetLang}"
                    )
                    // Asks which translation models are already on the device; the resulting set
                    // is handed to step 4.
                    RemoteModelManager.getInstance()
                        .getDownloadedModels(TranslateRemoteModel::class.java)
                        .addOnSuccessListener(
                            CallbackAdapter(
                                TranslationCallback(activity, src, cb, 4),
                                18
                            )
                        )
                        .addOnFailureListener(
                            CallbackHub(
                                8,
                                src,
                                activity
                            )
                        )
                }
            }

            3 -> {
                val downloadedLangs = langs as List<String>
                // No language is preselected here because the source is unknown; the pick returns
                // through the id-5 constructor.
                MediaHelper.showLanguagePicker(
                    activity,
                    R.string.translate_from,
                    null,
                    downloadedLangs,
                    TranslationCallback(src, activity, cb)
                )
            }

            4 -> {
                if (activity.isFinishing) return
                val set = langs as Set<TranslateRemoteModel>
                AppUtils.logDebug("Translation.translate", "Checking downloaded models $set")
                // English needs no model download
                val source = src.sourceLang == TranslateLanguage.ENGLISH ||
                        set.any { it.language == src.sourceLang }
                val target = src.targetLang == TranslateLanguage.ENGLISH ||
                        set.any { it.language == src.targetLang }
                if (source && target) {
                    src.translateText(activity, cb)
                    return
                }
                // Only missing models are requested. For example, source "de" and target "fr" with
                // only the French model present gives source false and target true, so the list is
                // ["de"]. With neither present, both tags are listed, source first.
                val list: List<String> = if (source || target) {
                    listOf(
                        if (source) src.targetLang!! else
                            src.sourceLang!!
                    )
                } else {
                    listOf(src.sourceLang!!, src.targetLang!!)
                }
                // Passing false makes downloadModels ask the user first, before anything is
                // fetched.
                src.downloadModels(list, false, activity, cb)
            }

            else -> {
                // sourceLang is set even when the picker returns null, but the flow continues only
                // for a real pick. The now non-null sourceLang sends detectSourceLanguage on to
                // the target picker.
                src.sourceLang = langs as String?
                if (langs != null) {
                    AppUtils.logDebug(
                        "Translation.originalLangUndetermined",
                        "Picked original language as $langs"
                    )
                    src.detectSourceLanguage(activity, cb)
                }
            }
        }
    }
}
