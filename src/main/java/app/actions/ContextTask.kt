package app.actions

import android.content.Context
import app.media2.MediaUtils

/**
 * Background refresh after a message was stored for later: schedules DelayedSendWorker when a
 * queued or unsent message is waiting.
 */
class ContextTask(private val context: Context, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        MediaUtils.resendPending(context)
        return Unit
    }
}
