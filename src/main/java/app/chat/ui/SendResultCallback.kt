package app.chat.ui

import android.net.Uri

/**
 * Result of a Telegram send for SmsSendTask.send: a sent message reports code 0 with its Uri;
 * (null, null) means Telegram did not take it, so it goes out by SMS instead.
 */
class SendResultCallback(
    private val kind: Int,
    private val task: SmsSendTask,
    private val callback: ((Int, Uri?) -> Unit)?
) : (Any?, Any?) -> Unit {
    override fun invoke(sent: Any?, uri: Any?) {
        if (sent == null) {
            task.sendWithSubscription(callback)
        } else {
            callback?.invoke(0, uri as Uri?)
        }
    }
}
