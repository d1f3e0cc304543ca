package app.chat.ui

import android.os.Handler
import android.widget.Toast
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R

/**
 * Receives a picked GIF's download (the bytes, or the exception that stopped it) on the download
 * pool and posts it to [handler]'s thread: the bytes are sent to the chat as an attachment of
 * [mime]; a failure is logged and the user is told.
 */
class GifDownloadCallback(
    private val mime: String,
    private val url: String,
    private val handler: Handler,
    private val activity: ChatBaseActivity
) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
        handler.post {
            if (result is ByteArray) {
                activity.sendAttachment(null, mime, result)
            } else {
                AppUtils.logException("ChatBaseActivity.onGifSelected $url", result as? Throwable ?: IllegalStateException("no data"))
                Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_SHORT).show()
            }
        }
        return Unit
    }
}
