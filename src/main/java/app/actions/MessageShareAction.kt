/*
 * Performs a share-type action on a message supplied at call time, with the action picked by the
 * mode given at construction. MODE_TEXT returns the message's snippet. Every other mode works on
 * the first attachment part and returns Unit. A null parts list returns Unit at once, and an empty
 * list does nothing.
 */
package app.actions

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.db.message.Message2
import app.files.AttachmentFileHelper
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.MmsContactActivity
import com.soltetix.messenger.chat.RecipientInputActivity
import java.io.BufferedOutputStream
import java.io.FileOutputStream

class MessageShareAction(private val mode: Int, private val context: Context) : (Message2) -> Any? {
    /** The same action with the arguments in the order the message rows give them. */
    constructor(context: Context, mode: Int) : this(mode, context)

    override fun invoke(message: Message2): Any? {
        when(mode) {
            MODE_TEXT -> {
                return message.getSnippet(context)
            }
            // The first part's bytes are decoded as UTF-8, and the text goes to the contact screen
            // as an extra.
            MODE_VCARD -> {
                (message.parts ?: return Unit).firstOrNull()?.let {
                    context.startActivity(Intent(context, MmsContactActivity::class.java).putExtra("com.soltetix.messenger.chat.EXTRA_VCARD", String(it.data, Charsets.UTF_8)))
                }
                return Unit
            }
            // Writes the part's bytes to a file from AttachmentFileHelper, exposes it through the
            // FileProvider authority and opens a system chooser. When the context is not a
            // BaseActivity, the safe call skips the whole argument, file write included.
            MODE_FILE -> {
                (message.parts ?: return Unit).firstOrNull()?.let {
                    (context as? BaseActivity)?.startActivityTimed(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(it.mimeType).putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.soltetix.hide.sms.fileprovider", AttachmentFileHelper(context).fileFor(it.mimeType).also { file ->
                        BufferedOutputStream(FileOutputStream(file)).use { out -> out.write(it.data); out.flush() }
                    })), (context as BaseActivity).getString(R.string.share)), null)
                }
                return Unit
            }
            else -> {
                (message.parts ?: return Unit).firstOrNull()?.let {
                    // Any other mode forwards the first part's uri to the recipient input screen
                    // as EXTRA_STREAM.
                    context.startActivity(Intent(context, RecipientInputActivity::class.java).putExtra(Intent.EXTRA_STREAM, it.uri))
                }
                return Unit
            }
        }
    }

    companion object {
        const val MODE_TEXT = 0
        const val MODE_VCARD = 1
        const val MODE_FILE = 2
    }
}
