package airchat

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.soltetix.messenger.airmsg.AirMsgChatActivity

/**
 * Delayed steps of the AirMsg chat. Kind 0: puts the focus in the message input and shows the
 * keyboard (after shared text was put there). Kind 1: closes the open panel.
 */
class ChatRunnable(private val activity: AirMsgChatActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (activity.isFinishing) return
        when (kind) {
            0 -> activity.messageInput?.let { input ->
                input.requestFocus()
                input.setSelection(input.text.length)
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(input, 0)
            }
            else -> activity.setPanelState(0)
        }
    }
}
