package notify

import androidx.core.app.NotificationCompat

/** The big-text style of a notification; [kind] 0 is the only one, the plain expanded text. */
class ExpandedTextStyle(private val kind: Int) : NotificationCompat.BigTextStyle() {
    var bigText: CharSequence? = null
        set(value) {
            field = value
            bigText(value)
        }
}
