package app.wifidirect

import android.view.View
import app.actions.Prefs
import app.chat.ui.ChatBaseActivity
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatInputFragment

/**
 * Kind 1: the input bar's attach button of a blocked chat, where it unblocks the chat: the chat is
 * unblocked, the button goes and the menu's block button follows.
 */
class ChatContainer(
    val prefs: Prefs,
    val kind: Int,
    val host: ChatBaseActivity,
    val fragment: ChatInputFragment
) : View.OnClickListener {
    override fun onClick(view: View) {
        prefs.setChatBlocked(host.query, false)
        fragment.setAttachVisible(prefs.isChatBlocked(host.query))
        (host as? ChatActivity)?.let { it.menuFragment?.updateBlockButton(it) }
    }
}
