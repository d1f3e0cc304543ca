package app.chat.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * An item of the message options sheet that acts on a piece of the message text: kind 0 opens the
 * dialer with the phone number found in the text, kind 1 opens the link found in it.
 */
class TextActionListener(private val context: Context, private val text: String, private val kind: Int) : () -> Unit {
    override fun invoke() {
        val intent = if (kind == 0) Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(text)))
        else Intent(Intent.ACTION_VIEW, Uri.parse(text))
        context.startActivity(intent)
    }
}
