package app.chat.ui

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.Toast
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity

/**
 * Result handlers of the chat menu, chosen by kind:
 * 0 (activity, prepared SENDTO intent, clicked view): gets the contact's avatar bitmap from the
 * background task and pins a home-screen shortcut that opens this chat;
 * 1 (app, activity, clicked view): the colour picker's index; it becomes this chat's bubble colour.
 */
class ChatActionHandler(
    val activity: ChatBaseActivity,
    val payload: Any?,
    val view: View,
    val kind: Int
) : (Any?) -> Any? {

    constructor(app: App, activity: ChatActivity, view: View) : this(activity, app, view, 1)

    override fun invoke(result: Any?): Any? {
        when (kind) {
            0 -> {
                val intent = payload as Intent
                val name = (activity as? ChatActivity)?.contact?.name?.takeIf { it.isNotEmpty() } ?: activity.query
                val builder = ShortcutInfoCompat.Builder(activity, "chat-" + activity.query)
                    .setShortLabel(name)
                    .setIntent(intent)
                val bitmap = result as Bitmap?
                if (bitmap != null) builder.setIcon(IconCompat.createWithBitmap(bitmap))
                else builder.setIcon(IconCompat.createWithResource(activity, R.drawable.ic_launcher_shape))
                // Launchers without pinning support refuse; the user is told so.
                if (!ShortcutManagerCompat.requestPinShortcut(activity, builder.build(), null)) {
                    Toast.makeText(view.context, R.string.shortcut_not_supported, Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                val index = result as Int
                val app = payload as App
                app.prefs.prefs.edit().putInt("chatColorIndex" + activity.query, index).apply()
                // The bubbles take the new colour on their next bind.
                activity.chatMessagesFragment?.adapter?.notifyDataSetChanged()
                AppUtils.logEvent(activity, App.AnalyticsEvent.ChatColorChanged)
            }
        }
        return Unit
    }
}
