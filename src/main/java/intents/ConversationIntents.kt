package intents

import android.content.Context
import android.content.Intent
import app.db.message.Message2

/** Intents that open a conversation. */
object ConversationIntents {
    /** Opens the conversation of the message in its screen (an AirMsg chat or the SMS chat). */
    @JvmStatic
    fun create(conversation: Message2, context: Context): Intent = app.util2.AppUtils.createChatIntent(conversation, context)
}
