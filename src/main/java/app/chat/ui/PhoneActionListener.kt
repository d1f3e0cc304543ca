package app.chat.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import app.actions.BaseActivity
import ezvcard.property.Telephone

/**
 * An action listener for [Telephone] actions
 */
class PhoneActionListener(
    /**
     * View this button is attached to
     */
    val anchorView: View,
    /**
     * A phone object from the vCard
     */
    val phone: Telephone,
    /**
     * Action code: 0 dials the number, any other value opens an SMS to it
     */
    val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val context = anchorView.context
                // Contexts that are not a BaseActivity make the click do nothing.
                if (context is BaseActivity) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    val intent = Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + phone.text))
                    context.startActivityTimed(intent, null)
                }
            }

            else -> {
                val context = anchorView.context
                if (context is BaseActivity) {
                    // Any action code other than 0 opens an SMS composer addressed to the number.
                    val intent = Intent(Intent.ACTION_SENDTO).setData(Uri.parse("smsto:" + phone.text))
                    context.startActivityTimed(intent, null)
                }
            }
        }
    }
}
