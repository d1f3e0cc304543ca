/*
 * Keeps a notification's id, title and text so the worker's display call can run later as a
 * Runnable.
 */
package app.actions

import android.content.Context
import com.soltetix.messenger.LocalNotificationWorker

/** Tries a local notification again, see LocalNotificationWorker.showNotification. */
class ShowNotificationRunnable(private val worker: LocalNotificationWorker, private val context: Context,
                               private val id: Int, private val title: String, private val text: String) : Runnable {
    /**
     * Passes id before context, as showNotification expects.
     */
    override fun run() = worker.showNotification(id, context, title, text)
}
