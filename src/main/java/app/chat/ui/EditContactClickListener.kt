/*
 * Closes the dialog, then opens the contact editor for the given id. The editor URI is built by
 * appending that id to the contacts content URI, and the activity's timed start is used to launch
 * it.
 */
package app.chat.ui

import android.content.ContentUris
import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import app.actions.BaseActivity
import androidx.appcompat.app.AlertDialog

class EditContactClickListener(val dialog: AlertDialog, val host: BaseActivity, val contactId: Long) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
host.startActivityTimed(
            Intent(Intent.ACTION_EDIT)
                .setData(
                    ContentUris.withAppendedId(
                                            ContactsContract.Contacts.CONTENT_URI,
                                            contactId,
                    )
                ),
                        null
                    )
    }
}
