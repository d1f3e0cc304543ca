package shared

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import com.soltetix.messenger.db.Provider

/**
 * Background step of a chat's message selection (SelectionListener.onSelectionAction), kind 1:
 * copies the text of the selected messages (ids), oldest first, one a line, to the clipboard, as
 * the chat screen's copy action does. The result is the number of messages copied, which the
 * chat's callback reports when it is not 0.
 */
class SelectionUpdate(
    val items: List<*>,
    val context: Context,
    val forward: Boolean,
    val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        val texts = items.mapNotNull { id ->
            context.contentResolver.query(ContentUris.withAppendedId(Provider.messageUri, (id as Number).toLong()), arrayOf("date", "body"), null, null, null)
                ?.use { if (it.moveToFirst()) Pair(it.getLong(0), it.getString(1)) else null }
        }.sortedBy { it.first }.mapNotNull { it.second }
        if (texts.isEmpty()) return 0
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText(null, texts.joinToString("\n")))
        return texts.size
    }
}
