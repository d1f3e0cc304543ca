package app.chat.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ContentValues
import app.actions.MessengerCallback
import app.db.message.Message2
import com.soltetix.messenger.chat.ChatActivity
import java.util.Calendar

/**
 * Message options of a message row (ChatDraft), chosen by kind: 2 moves a scheduled message to a
 * new send time, 3 adds it to or removes it from the favourites, 4 saves the row's media to the
 * downloads (once the storage permission is granted).
 */
class MessageActionListener(
    private val holder: ChatDraft,
    private val message: Message2,
    private val kind: Int
) : () -> Unit {

    /** The same action with the message first, as the share action gives it. */
    constructor(message: Message2, holder: ChatDraft, kind: Int) : this(holder, message, kind)

    override fun invoke() {
        val context = holder.itemView.context
        when (kind) {
            2 -> {
                val now = Calendar.getInstance()
                DatePickerDialog(context, { _, year, month, day ->
                    TimePickerDialog(context, { _, hour, minute ->
                        val time = Calendar.getInstance()
                        time.set(year, month, day, hour, minute, 0)
                        time.set(Calendar.MILLISECOND, 0)
                        // Stores the new date and reschedules the delayed send.
                        MessengerCallback(10, holder, message).invoke(time.timeInMillis)
                    }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show()
                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show()
            }
            3 -> {
                val values = ContentValues(1)
                values.put("favourite", if (message.favourite) 0 else 1)
                context.contentResolver.update(message.uri, values, null, null)
            }
            else -> {
                val media = holder.media ?: return
                (context as? ChatActivity)?.saveAttachment(media)
            }
        }
    }
}
