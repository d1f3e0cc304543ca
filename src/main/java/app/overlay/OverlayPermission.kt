package app.overlay

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.media.MultiTypeHolder
import com.soltetix.messenger.R

/**
 * Explains that chat heads draw over other apps and opens the system screen that allows it. The
 * result comes back with request code 17759 (MediaUtils.onOverlayPermissionResult).
 */
fun showConfirmDialog(activity: Activity) {
    val holder = MultiTypeHolder(
        activity,
        R.drawable.ic_dialog_permissions,
        activity.getString(R.string.chat_head_permission_title),
        activity.getString(R.string.chat_head_permission_message)
    )
    holder.setupCloseButton(null)
    holder.setupButtonWithIcon(activity.getString(R.string.allow), 0) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName)),
            17759
        )
    }
    holder.showAlert()
}
