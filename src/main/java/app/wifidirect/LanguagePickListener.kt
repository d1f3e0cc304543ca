package app.wifidirect

import androidx.activity.ComponentActivity
import app.translate.Translator

/**
 * The download button of the translation's "download language" prompt (kind 3): downloads the
 * missing language models one after the other, then translates.
 */
internal class LanguagePickListener(
    private val translator: Translator,
    private val languages: List<String>,
    private val activity: ComponentActivity,
    private val callback: (Translator) -> Unit,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        translator.downloadModels(languages, true, activity, callback)
        return Unit
    }
}
