package app.messages

import android.content.Context
import app.db.message.Message2
import app.notify.MessageHelper

/** Reads of the message store by system id. */
object MessageStore {
    /** The stored copy of a system SMS (transport 0), MMS (1) or Telegram message (4). */
    @JvmStatic
    fun getMessage(context: Context, transportType: Int, systemId: Long): Message2? =
        MessageHelper.findBySystemId(context, transportType, systemId)
}
