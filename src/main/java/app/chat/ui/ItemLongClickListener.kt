/*
 * Handles long presses with one class whose action code decides how the two untyped fields are
 * cast. Code 0 reads them as a ConversationAdapter and a Message2. Code 1 reads a Context and a
 * Message2, and any other code reads a SmartViewHolder and a SmartGridAdapter. The Boolean
 * returned tells Android whether the long press was consumed.
 */
package app.chat.ui

import android.content.Context
import android.view.View
import app.actions.DismissCallback
import app.db.message.Message2
import app.media.MultiTypeHolder
import com.giphy.sdk.ui.universallist.SmartGridAdapter
import com.giphy.sdk.ui.universallist.SmartViewHolder
import com.soltetix.messenger.R

class ItemLongClickListener(
    val action: Int,
    val first: Any,
    val second: Any
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        return when (action) {
            // This branch returns whatever startSelection returns, which must be a Boolean.
            0 -> {
                (first as ConversationAdapter).startSelection(second as Message2)
            }
            1 -> {
                // The pressed view's parent, not the view itself, goes to the delete callback, so
                // the cast throws if that parent is not a View.
                val parent = (view.parent as View)
                val context = first as Context
                val title = context.getString(R.string.delete_conversation_title)
                val body = context.getString(R.string.delete_conversation_message)
                val dialog = MultiTypeHolder(context, R.drawable.ic_dialog_delete, title, body)
                val buttonText = context.getString(R.string.action_delete)
                // DismissCallback code 15 receives the parent view and the message that is to be
                // deleted.
                dialog.setupButtonWithIcon(buttonText, 0, DismissCallback(15, parent, second as Message2))
                val cancelText = context.getString(R.string.conversation_delete_cancel)
                MultiTypeHolder.bindButton(dialog, cancelText, HistoryItem(3), 2)
                MultiTypeHolder.showDialog(dialog, null, null, 3)
                // Returning true consumes the press, so no normal click follows it.
                true
            }
            else -> {
                // The result is whatever SmartGridAdapter.g returns for this holder, adapter and
                // view.
                SmartGridAdapter.g(first as SmartViewHolder, second as SmartGridAdapter, view)
            }
        }
    }
}
