package app.translate

import android.app.Activity
import android.app.Dialog

/**
 * The end of the translation flow: closes the progress dialog and hands the translator, with the
 * translatedText set (what the message list and the input show), to the callback.
 */
internal class TranslatedTextHandler(
    private val dialog: Dialog,
    private val activity: Activity,
    private val translator: Translator,
    private val cb: (Translator) -> Unit
) : (Any?) -> Unit {
    override fun invoke(translated: Any?) {
        if (activity.isFinishing) return
        dialog.dismiss()
        translator.translatedText = translated as String
        cb(translator)
    }
}
