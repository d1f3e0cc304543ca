package app.actions

import android.content.Context
import android.content.Intent
import com.soltetix.messenger.chat.RecipientInputActivity
import com.soltetix.messenger.premium.InviteFriendsActivity

/**
 * The action of a locked achievement's card: kind 1 (the sent-message characters) opens a new chat,
 * kind 2 (the friend achievements) opens the invite screen.
 */
class ContextAction(private val context: Context, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        val screen = if (kind == 1) RecipientInputActivity::class.java else InviteFriendsActivity::class.java
        context.startActivity(Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return Unit
    }
}
