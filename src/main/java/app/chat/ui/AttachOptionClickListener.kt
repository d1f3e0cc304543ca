/*
 * Handles a click on one attachment-menu option, choosing the action by the code fixed at
 * construction. Each branch reads the fragment's current context and acts only if that context is
 * a ChatContainer. Codes 0 to 4 then use the context as a ChatHost for dialogs, permission checks
 * and activity launches. Code 5 calls onScheduleClicked, and any other code does nothing.
 */
package app.chat.ui

import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import app.actions.PermissionRequestListener
import app.backup.SettingsDialogClickListener
import androidx.core.app.ActivityCompat
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.LocationActivity
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog

/**
 * The fragment supplies the context at click time; the action selects the when branch.
 */
class AttachOptionClickListener(
    val fragment: AttachMenuFragment,
    val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // The safe cast gives null when the fragment is detached (its context is null) or
                // the host is not a ChatContainer, and then the click is ignored.
                val container = fragment.context as? ChatContainer
                if (container != null) {
                    // This cast is unchecked, so a ChatContainer that is not also a ChatHost
                    // throws ClassCastException.
                    val src = container as ChatHost
                    val builder = AlertDialog.Builder(src)
                    builder.setTitle(R.string.attach_choose_title)
                    // The items are listed as photo then video, and the tapped index goes to the
                    // listener built with code 1.
                    builder.setItems(
                        arrayOf(src.getString(R.string.attach_photo), src.getString(R.string.attach_video)),
                        SettingsDialogClickListener(src, 1)
                    )
                    builder.show()
                }
            }

            1 -> {
                val container = fragment.context as? ChatContainer
                if (container != null) {
                    val src = container as ChatHost
                    val message = src.getString(R.string.permission_camera_rationale) + " \uD83D\uDCF7"
                    // A result of 0 is PackageManager.PERMISSION_GRANTED, so the camera opens at
                    // once. Otherwise the user first sees the rationale dialog, if Android says to
                    // show one, or else the permission is requested directly.
                    if (ContextCompat.checkSelfPermission(src, "android.permission.CAMERA") == 0) {
                        src.launchCamera()
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(src, "android.permission.CAMERA")) {
                        val builder = AlertDialog.Builder(src)
                        builder.setMessage(message)
                        // The OK button passes the same permission and request code 1 as the
                        // direct request, so the host gets a single code for both routes.
                        builder.setPositiveButton(R.string.permission_ok, PermissionRequestListener(
                            src,
                            "android.permission.CAMERA",
                            1
                        ))
                        builder.show()
                    } else {
                        ActivityCompat.requestPermissions(src, arrayOf("android.permission.CAMERA"), 1)
                    }
                }
            }

            2 -> {
                val container = fragment.context as? ChatContainer
                if (container != null) {
                    val src = container as ChatHost
                    src.showGiphyDialog()
                }
            }

            3 -> {
                val container = fragment.context as? ChatContainer
                if (container != null) {
                    val src = container as ChatHost
                    // This picks a contact from the contacts provider, and the result comes back
                    // to the host under request code 3.
                    val contactCallbackX = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                    src.startActivityTimed(contactCallbackX, 3)
                }
            }

            4 -> {
                val container = fragment.context as? ChatContainer
                if (container != null) {
                    val src = container as ChatHost
                    val i = Intent(src, LocationActivity::class.java)
                    // Request code 4 identifies the location result for the host.
                    src.startActivityForResult(i, 4)
                }
            }

            5 -> {
                val container = fragment.context as? ChatContainer
                if (container != null) {
                    // Unlike the other branches, this one needs only the ChatContainer type and
                    // not ChatHost.
                    val src = container as ChatContainer
                    src.onScheduleClicked()
                }
            }

            else -> {
                // The document option takes no action beyond the type check.
                val container = fragment.context
                if (container is ChatContainer) {
                    val src: ChatContainer = container
                }
            }
        }
    }
}
