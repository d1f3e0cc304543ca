/*
 * Runs one action on a single message, picked by an integer mode, as a no-argument function that
 * callers such as NotificationResultReceiver pass to App.runInBackground. Each named mode from 0
 * to 4 performs its side effect and returns Unit; any other mode returns the result of a helper
 * call.
 */
package app.actions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import app.chat.ui.SmsSendTask
import app.db.message.Message2
import app.notify.MessageHelper
import com.soltetix.messenger.R

class MessageActionTask(private val context: Context, private val message: Message2, private val mode: Int) : () -> Any? {
    override fun invoke(): Any? {
        when(mode) {
            MODE_NEW_NOTIFICATION -> {
                MessageHelper.updateThreadNotification(context, message, null)
                return Unit
            }
            MODE_RETRY -> {
                SmsSendTask.processMessage(SmsSendTask(context, message))
                return Unit
            }
            // A chat opens only when the context is a BaseActivity; otherwise nothing happens. The
            // !! means a message with a null address throws here.
            MODE_SHOW -> {
                (context as? BaseActivity)?.openChat(Bundle().apply { putLong("com.soltetix.messenger.chat.EXTRA_THREAD_ID", message.threadId) }, message.address!!)
                return Unit
            }
            MODE_COPY -> {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("message", message.body))
                Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
                return Unit
            }
            MODE_LOAD_PARTS -> {
                message.loadParts(context, false)
                return Unit
            }
            else -> {
                // Modes outside 0..4, MODE_LOAD_PARTS_IF_NEEDED among them, land here and return
                // that call's result instead of Unit.
                return android.support.v4.media.session.a_2.k(context, message, null)
            }
        }
    }

    /**
     * The secondary constructor takes the message first and always selects MODE_LOAD_PARTS.
     */
    constructor(message: Message2, context: Context) : this(context, message, MODE_LOAD_PARTS)

    companion object {
        const val MODE_NEW_NOTIFICATION = 0
        const val MODE_RETRY = 1
        const val MODE_SHOW = 2
        const val MODE_COPY = 3
        const val MODE_LOAD_PARTS = 4
        const val MODE_LOAD_PARTS_IF_NEEDED = 5
    }
}
