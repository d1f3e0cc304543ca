package notify

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Builds a notification with NotificationCompat.Builder, its parts set as properties: the
 * notification's own fields (its small icon), title, text, tap intent and style.
 */
class NotificationBuilder(context: Context, channelId: String) {
    private val builder = NotificationCompat.Builder(context, channelId)

    /** Fields of the notification to build; build() takes its icon as the small icon. */
    val notification = Notification()

    var contentTitle: CharSequence? = null
        set(value) {
            field = value
            builder.setContentTitle(value)
        }

    var contentText: CharSequence? = null
        set(value) {
            field = value
            builder.setContentText(value)
        }

    var contentIntent: PendingIntent? = null
        set(value) {
            field = value
            builder.setContentIntent(value)
        }

    /** Progress bar: maximum, value, and whether it runs without a known end. */
    var progressMax = 0
        set(value) {
            field = value
            builder.setProgress(value, progress, progressIndeterminate)
        }

    var progress = 0
        set(value) {
            field = value
            builder.setProgress(progressMax, value, progressIndeterminate)
        }

    var progressIndeterminate = false
        set(value) {
            field = value
            builder.setProgress(progressMax, progress, value)
        }

    var priority = NotificationCompat.PRIORITY_DEFAULT
        set(value) {
            field = value
            builder.setPriority(value)
        }

    fun setStyle(style: NotificationCompat.Style?): NotificationBuilder {
        builder.setStyle(style)
        return this
    }

    fun build(): Notification {
        builder.setSmallIcon(notification.icon)
        return builder.build()
    }

    companion object {
        /** Longest text a notification keeps, as NotificationCompat cuts it. */
        const val MAX_TEXT_LENGTH = 5 * 1024

        @JvmStatic
        fun limitLength(text: CharSequence?) = safeText(text)

        @JvmStatic
        fun safeText(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_TEXT_LENGTH) text.subSequence(0, MAX_TEXT_LENGTH) else text
    }
}
