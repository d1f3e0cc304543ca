package app.db.message

import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.db.SyncService

/**
 * Watches the system conversations. When another app is the default SMS app, it writes the
 * system store, so every change there starts a sync into the message store.
 */
class MessageObserver(val context: Context, handler: Handler) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        val app = AppUtils.getApp(context)
        if (app.isDefaultSmsApp() || !app.hasAllPermissions()) return
        try {
            context.startService(Intent(context, SyncService::class.java))
        } catch (e: IllegalStateException) {
            // A service can't be started while the app is in the background
            AppUtils.logException("MessageObserver.onChange", e)
        }
    }
}
