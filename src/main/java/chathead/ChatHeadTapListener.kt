package chathead

import android.content.Intent
import android.view.View
import app.db.message.Message2
import app.util2.AppUtils
import com.soltetix.messenger.bubble.ChatHeadService

/**
 * A tap on a text bubble (0 the start-side one, 1 the end-side one) opens the message's chat and
 * folds the bubble back to the unread count.
 */
class ChatHeadTapListener(val service: ChatHeadService, val message: Message2, val bubble: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        service.startActivity(AppUtils.createChatIntent(message, service).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        (if (bubble == 0) service.primaryTextView else service.secondaryTextView)?.visibility = View.GONE
        service.unreadCountView?.visibility = View.VISIBLE
    }
}
