/*
 * Handles clicks on the chat settings entries, choosing by mode: 0 flips mute, 1 flips blocking, 2
 * asks which folder the chat's messages go to, and any other value opens the wallpaper options.
 * Settings are kept per number by appending activity.query to preference keys, so two chats share
 * state only if their query strings are equal. Only the first three branches call togglePanel().
 */
package app.chat.ui

import android.content.DialogInterface
import android.view.View
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatMenuFragment
import androidx.appcompat.app.AlertDialog

internal class ChatSettingsClickListener(private val activity: ChatActivity, private val app: App, private val fragment: ChatMenuFragment, private val mode: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        val fragment = this.fragment
        val activity = this.activity
        val app = this.app
        when (mode) {
            0 -> {
                activity.togglePanel()
                val prefs = app.prefs
                val number = activity.query
                val isMuted = app.prefs.isChatMuted(activity.query)
                // Unmuting removes the key instead of writing false, and muting writes true, since
                // !isMuted is always true on that path. Example: the key "chatMuted" plus the
                // query gains true on the first click and disappears on the second.
                if (isMuted) {
                    prefs.prefs.edit().remove("chatMuted" + number).apply()
                } else {
                    prefs.prefs.edit().putBoolean("chatMuted" + number, !isMuted).apply()
                }
                fragment.updateActionButton(activity)
            }

            1 -> {
                activity.togglePanel()
                app.prefs.setChatBlocked(activity.query, !app.prefs.isChatBlocked(activity.query))
                fragment.updateBlockButton(activity)
                // Attach visibility receives the blocked state read after the toggle. The snackbar
                // below appears only when the chat has just become blocked.
                activity.chatInputFragment?.setAttachVisible(app.prefs.isChatBlocked(activity.query))
                if (app.prefs.isChatBlocked(activity.query)) {
                    activity.showSnackbar(fragment.getString(R.string.previous_messages_will_be_visible_in_inbox))
                }
            }

            2 -> {
                activity.togglePanel()
                val isFolderSwitched = app.prefs.isFolderSwitched(activity.query)
                // Index 1 (spam folder) is preselected when the folder is not switched, and index
                // 0 (inbox) when it is. FolderSwitchListener receives the same index.
                val i = if (!isFolderSwitched) 1 else 0
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.display_messages_in)
                builder.setSingleChoiceItems(
                    arrayOf(
                        fragment.getString(R.string.inbox),
                        fragment.getString(R.string.spam_folder)
                    ), i, FolderSwitchListener(i, app, activity, view)
                )
                builder.setNegativeButton(R.string.cancel, null as DialogInterface.OnClickListener?)
                builder.show()
            }

            else -> {
                val prefs = app.prefs.prefs
                val number = activity.query
                // A custom wallpaper exists if either a nonzero index or a file name is stored.
                // Example: index 0 and no file name give false.
                val hasCustomWallpaper = prefs.getInt("wallpaperIndex" + number, 0) != 0 ||
                        prefs.getString("wallpaperFileName" + number, null) != null
                val dialog = OptionsDialog(
                    activity, hasCustomWallpaper, WallpaperMenuHandler(
                        activity,
                        fragment,
                        app,
                        view, 0
                    )
                )
                dialog.show(dialog.contentView, false, null)
            }
        }
    }
}
