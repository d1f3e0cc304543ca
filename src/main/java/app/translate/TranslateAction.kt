package app.translate

import androidx.activity.ComponentActivity
import app.ui.media.MediaHelper

/**
 * A translation step that first needs the list of downloaded language models: it asks for them and
 * hands them to TranslationCallback [step] (3 when the source language could not be identified:
 * the user picks it).
 */
class TranslateAction(
    val activity: ComponentActivity,
    val translator: Translator,
    val onResult: (Any?) -> Any?,
    val step: Int
) : () -> Unit {
    override fun invoke() {
        MediaHelper.downloadTranslationModels(activity, TranslationCallback(activity, translator, { onResult(it) }, step))
    }
}
