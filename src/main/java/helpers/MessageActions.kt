package helpers

import android.content.ContentValues
import android.content.Intent
import android.view.View
import app.db.message.Message2
import com.soltetix.messenger.chat.FavouriteLikedActivity

/** Actions on one message that several screens offer. */
object MessageActions {

    /**
     * Toggles the message's favourite flag in the store; a message that becomes a favourite is
     * greeted with the heart animation of FavouriteLikedActivity.
     */
    @JvmStatic
    fun setFavorite(view: View, message: Message2) {
        val context = view.context
        val values = ContentValues(1)
        values.put("favourite", if (message.favourite) 0 else 1)
        context.contentResolver.update(message.uri, values, null, null)
        if (!message.favourite) {
            context.startActivity(Intent(context, FavouriteLikedActivity::class.java))
        }
    }
}
