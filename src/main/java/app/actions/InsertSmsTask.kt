package app.actions

import android.content.ContentUris
import android.content.ContentValues
import app.chat.ui.SmsSendTask
import com.soltetix.messenger.db.Provider
import kotlin.jvm.internal.Ref

/**
 * Stores the task's outgoing SMS in the own provider (which writes the system SMS row first) and
 * returns its Uri, or null. The row goes in with the given box type; a temporary (scheduled)
 * message goes in as queued (type 6) with its future date, which DelayedSendWorker sends later.
 */
class InsertSmsTask(
    private val task: SmsSendTask,
    private val type: Int,
    private val subscriptionId: Ref.IntRef,
    private val temporary: Boolean
) : () -> Any? {
    override fun invoke(): Any? {
        val message = task.message
        val values = ContentValues(8)
        values.put("transport_type", 0)
        values.put("type", if (temporary) 6 else type)
        values.put("address", message.address)
        values.put("body", message.body)
        values.put("date", if (temporary) message.date else System.currentTimeMillis())
        values.put("read", 1)
        values.put("sub_id", subscriptionId.element)
        return task.context.contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, message.threadId), values)
    }
}
