package app.chat.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import app.actions.ChatHostActivity
import app.callback.ResultCallback
import android.net.Uri
import app.translate.Translator
import com.soltetix.messenger.chat.ChatInputFragment

/**
 * Action 0 expects a Translator result, 1 an Int choice and any other action the content Uri
 * the keyboard committed. A result of another type makes the cast throw.
 */
class ChatInputCallback(
    private val fragment: ChatInputFragment,
    private val action: Int
) : ResultCallback {

    override fun invoke(result: Any?): Any {
        when (action) {
            0 -> {
                val translator = result as Translator
                // The translated text is used whenever there is one.
                val text = translator.translatedText ?: translator.text
                fragment.setInputText(text)
            }
            1 -> {
                val which = result as Int
                // Choices other than 1 and 2 are ignored.
                when (which) {
                    1 -> {
                        val frag = fragment
                        try {
                            val chatHost = frag.activity as? ChatHostActivity
                            chatHost?.showPage(0)
                            val intent = Intent("android.speech.action.RECOGNIZE_SPEECH")
                                .putExtra(
                                    "android.speech.extra.LANGUAGE_MODEL",
                                    "free_form"
                                )
                            // Request code 1 identifies the speech result when it comes back to
                            // the fragment.
                            frag.startActivityForResult(intent, 1)
                        } catch (e: ActivityNotFoundException) {
                            // no speech recognizer installed
                        }
                    }
                    2 -> {
                        val activity = fragment.activity as? ChatBaseActivity
                        activity?.showPage(5)
                    }
                }
            }
            else -> {
                val uri = result as Uri
                val activity = fragment.activity as? ChatBaseActivity
                activity?.sendMultimedia(uri)
            }
        }
        // Always returns Unit, so callers get no value back.
        return Unit
    }
}
