/*
 * Handles the chat screen's button clicks, choosing by the code given at construction. Some
 * branches call the ChatActivity directly. Others build a dialog or work item around a
 * ChatActionCallback code: 2 turns quick reply off, 4 calls the contact, and 8 returns the avatar
 * bitmap. The last branch closes the panel and prepares an SMS intent aimed at SplashActivity.
 */
package app.chat.ui

import android.content.Intent
import android.net.Uri
import android.util.Patterns
import android.view.View
import app.media.MultiTypeHolder
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.SplashActivity
import com.soltetix.messenger.chat.ChatActivity

class ChatButtonListener(
    val activity: ChatActivity,
    val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                activity.onPickerClosed()
            }

            1 -> {
                val string = activity.getString(R.string.quick_reply_off_title)
                val string2 = activity.getString(R.string.quick_reply_off_message)
                // The stop button's callback is ChatActionCallback code 2, which saves quick reply
                // as off as well as hiding it.
                val holder = MultiTypeHolder(activity, R.drawable.ic_dialog_quick_reply, string, string2)
                holder.setupCloseButton(null)
                val string3 = activity.getString(R.string.action_stop)
                val actionCallable = ChatActionCallback(activity, 2)
                holder.setupButtonWithIcon(string3, 0, actionCallable)
                holder.showAlert()
            }

            2 -> {
                // This only hides the quick reply views (8 is View.GONE); the preference stays on.
                activity.binding.quickReplyList.setVisibility(8)
                activity.binding.quickReplyBar.setVisibility(8)
                activity.binding.quickReplyClose.setVisibility(8)
            }

            3 -> {
                activity.requestCameraPermission()
            }

            4 -> {
                activity.toggleSecretChat()
            }

            5 -> {
                // The contact dialog is built only when the query matches Android's phone-number
                // pattern; any other query makes the click do nothing.
                if (Patterns.PHONE.matcher(activity.query).matches()) {
                    val contact = activity.contact
                    val contactId = activity.contactId
                    val accentColor = activity.accentColor
                    val callback = ChatActionCallback(activity, 4)
                    // Callback code 4 makes the dialog's action call the menu fragment's
                    // callContact.
                    ContactDialog(activity, contact, contactId, accentColor, callback)
                }
            }

            else -> {
                activity.togglePanel()
                // An smsto: URI carries the query as the recipient. The flags are
                // FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP, and the thread-id extra
                // carries the activity's pendingTime.
                val uri = Uri.parse("smsto:" + activity.query)
                val intentAction = Intent(Intent.ACTION_SENDTO, uri)
                    .setClass(view.context, SplashActivity::class.java)
                    .putExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID", activity.pendingTime)
                    .addFlags(268435456)
                    .addFlags(67108864)
                // The work passed in is ChatActionCallback code 8, the avatar bitmap, and the
                // handler gets the built intent and the clicked view.
                App.runInBackground(ChatActionCallback(activity, 8), ChatActionHandler(activity, intentAction, view, 0))
            }
        }
    }
}
