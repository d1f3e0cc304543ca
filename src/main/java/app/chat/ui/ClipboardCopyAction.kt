package app.chat.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.soltetix.messenger.R

/**
 * Copies text to the clipboard and shows a toast. Mode 0 shows status_copied and any other mode
 * shows message_copied.
 */
class ClipboardCopyAction(
    private val context: Context,
    private val text: String,
    private val mode: Int
) : () -> Unit {
    override fun invoke() = when (mode) {
        0 -> {
            val clipboard = context.getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as ClipboardManager
            // The text is used both as the clip label and as its content.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
            Toast.makeText(context, R.string.status_copied, Toast.LENGTH_SHORT).show()
        }
        else -> {
            val clipboard = context.getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
            Toast.makeText(context, R.string.message_copied, Toast.LENGTH_SHORT).show()
        }
    }
}
