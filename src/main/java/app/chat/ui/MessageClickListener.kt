/*
 * Handles a tap on a media message in one of two modes, fixed by which constructor is used; the
 * only difference is the order of the parameters. Mode 1, from (message, context), loads the
 * message parts and then runs MessageShareAction. Mode 0, from (context, message), opens
 * MmsDetailActivity with the message id and address.
 */
package app.chat.ui

import android.content.Context
import android.content.Intent
import android.view.View
import app.actions.MessageShareAction
import app.db.message.Message2
import com.soltetix.messenger.chat.MmsDetailActivity

class MessageClickListener : View.OnClickListener {
    val mode: Int
    val message: Message2
    val context: Context

    /**
     * Putting the message first selects mode 1, the share route.
     */
    constructor(message: Message2, context: Context) {
        this.mode = 1
        this.message = message
        this.context = context
    }

    /**
     * Putting the context first selects mode 0, the detail screen.
     */
    constructor(context: Context, message: Message2) {
        this.context = context
        this.message = message
        this.mode = 0
    }

    override fun onClick(v: View) {
        when (mode) {
            1 -> {
                // The share action runs only after loadPartsThen has the message parts.
                val shareAction = MessageShareAction(context, 1)
                message.loadPartsThen(context, shareAction)
            }

            else -> {
                // The extra keys are full strings, so they must match the keys MmsDetailActivity
                // reads.
                val intent = Intent(context, MmsDetailActivity::class.java)
                    .putExtra("com.soltetix.messenger.chat.MmsDetailActivity.MESSAGE_ID", message.messageId)
                    .putExtra("com.soltetix.messenger.chat.MmsDetailActivity.EXTRA_NUMBER", message.address)
                context.startActivity(intent)
            }
        }
    }
}
