package airchat

import android.content.Intent
import android.view.View
import com.soltetix.messenger.airmsg.AirMsgActivity
import com.soltetix.messenger.airmsg.AirMsgChatActivity

/**
 * Clicks of the AirMsg chat. Kind 0, the reconnect button: opens the radar screen and starts the
 * search. Kind 1, the status icon in the toolbar: opens the radar screen with the current status.
 */
class ChatClickListener(private val activity: AirMsgChatActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val intent = Intent(activity, AirMsgActivity::class.java)
        if (kind == 0) intent.putExtra("com.soltetix.messenger.airmsg.EXTRA_TURNON", true)
        activity.startActivity(intent)
    }
}
