package app.dialogs

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.soltetix.messenger.R

/**
 * Button action of a highlight dialog, chosen by kind. Kind 0 (the thank-you dialog) copies the
 * dialog's message to the clipboard.
 */
class DialogClickListener(private val activity: Activity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val text = activity.getString(R.string.message_with_thank_you_buttons)
                (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.message_thank_you), text))
            }
        }
    }
}
