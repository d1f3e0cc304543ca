package app.chat.ui

import androidx.appcompat.app.AlertDialog
import app.actions.MessageShareAction
import app.db.message.Message2
import com.soltetix.messenger.R
import helpers.MessageActions

/**
 * A click on a part of a message row: kind 0 (the possible-spam icon) explains the flag, kind 1
 * (a vCard message) opens the contact screen with its vCard, kind 5 (the heart) toggles the
 * favourite.
 */
class MessageHolderAction(private val holder: ChatDraft, private val message: Message2, private val kind: Int) : () -> Unit {

    constructor(message: Message2, holder: ChatDraft, kind: Int) : this(holder, message, kind)

    override fun invoke() {
        val context = holder.itemView.context
        when (kind) {
            0 -> AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_possible_spam)
                .setTitle(R.string.possible_spam_title)
                .setMessage(R.string.possible_spam_message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            1 -> message.loadPartsThen(context, MessageShareAction(MessageShareAction.MODE_VCARD, context))
            else -> MessageActions.setFavorite(holder.itemView, message)
        }
    }
}
