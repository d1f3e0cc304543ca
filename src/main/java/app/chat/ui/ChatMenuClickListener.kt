/*
 * Turns a click in the chat menu into one action, chosen by the mode given at construction. Mode 0
 * dials the chat's number, 1 opens per-number ringtone settings, 2 reapplies the theme, and 3 and
 * 4 open favourites and media for the chat. Any other value, negatives included, asks before
 * deleting the chat. Every branch calls togglePanel() on the activity before acting, and new
 * screens are started through the fragment rather than the activity.
 */
package app.chat.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import app.actions.BaseActivity
import app.actions.DismissCallback
import app.media.MultiTypeHolder
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatMenuFragment
import com.soltetix.messenger.chat.FavouritesActivity
import com.soltetix.messenger.chat.MediaActivity
import com.soltetix.messenger.main.SettingsRingtoneActivity

internal class ChatMenuClickListener(private val activity: ChatActivity, private val fragment: ChatMenuFragment, private val mode: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        val fragment = this.fragment
        val activity = this.activity
        when (mode) {
            0 -> {
                activity.togglePanel()
                try {
                    // The exception is swallowed, so when no dialer can take the tel: Uri nothing
                    // is shown. The analytics event below is logged only after a successful start.
                    fragment.startActivity(Intent("android.intent.action.DIAL", Uri.parse("tel:" + activity.query)))
                    AppUtils.logEvent(view.context, App.AnalyticsEvent.DialNumber)
                } catch (_: Exception) {
                }
            }

            1 -> {
                activity.togglePanel()
                fragment.startActivity(
                    Intent(view.context, SettingsRingtoneActivity::class.java).putExtra(
                        "com.soltetix.messenger.main.SettingsRingtoneActivity.EXTRA_PHONE_NUMBER",
                        activity.query
                    )
                )
            }

            2 -> {
                activity.togglePanel()
                // The theme is applied and the window returned only when the fragment's context is
                // a BaseActivity. Otherwise window is null and the colour step below does nothing.
                val window = (fragment.context as? BaseActivity)?.run {
                    getThemeHelper().applyTheme(fragment)
                    window
                }
                window?.decorView?.findViewById<View>(R.id.color_picker)?.setBackgroundColor(activity.accentColor)
            }

            3 -> {
                activity.togglePanel()
                // activity.pendingTime is sent under the "thread_id" extra, the same key the media
                // screen in mode 4 receives. Mode 3 builds its Intent from the view's context,
                // while mode 4 uses the activity.
                fragment.startActivity(
                    Intent(view.context, FavouritesActivity::class.java).putExtra(
                        "thread_id",
                        activity.pendingTime
                    )
                )
            }

            4 -> {
                activity.togglePanel()
                fragment.startActivity(
                    Intent(activity, MediaActivity::class.java).putExtra(
                        "thread_id",
                        activity.pendingTime
                    )
                )
            }

            else -> {
                activity.togglePanel()
                val dialog = MultiTypeHolder(
                    activity,
                    R.drawable.ic_warning,
                    fragment.getString(R.string.delete_chat_message),
                    fragment.getString(R.string.cannot_be_undone)
                )
                // The confirm button gets 0 as its icon argument and a DismissCallback built from
                // code 5, the clicked view and the activity. The dialog's text is the delete
                // warning set above.
                dialog.setupButtonWithIcon(
                    fragment.getString(R.string.confirm),
                    0,
                    DismissCallback(5, view, activity)
                )
                dialog.bindButton(fragment.getString(R.string.delete))
                dialog.showAlert()
            }
        }
    }
}
