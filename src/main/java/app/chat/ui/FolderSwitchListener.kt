package app.chat.ui

import android.content.DialogInterface
import android.view.View
import com.soltetix.messenger.App
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.db.Provider

/**
 * The chat's "display messages in" choice (0 inbox, 1 spam folder); [checked] is the folder shown
 * now. Picking the other one flips the chat's stored switch, so Prefs.isFolderSwitched answers the
 * other way, and the chat lists reload.
 */
class FolderSwitchListener(
    val checked: Int,
    val app: App,
    val activity: ChatActivity,
    val view: View
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which != checked) {
            val key = "folderSwitched" + activity.query
            val switched = !app.prefs.prefs.getBoolean(key, false)
            // Like the other per-chat flags, false removes the key.
            if (switched) app.prefs.prefs.edit().putBoolean(key, true).apply()
            else app.prefs.prefs.edit().remove(key).apply()
            app.contentResolver.notifyChange(Provider.threadsUri, null)
        }
        dialog.dismiss()
    }
}
