package app.telegram

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.actions.BaseActivity

/**
 * Turns Telegram on or off from the Profile switch. Off drops the client and clears the
 * "telegramOn" preference (the login stays, so turning on again needs no new code). On starts
 * the client; TelegramManager then opens the login screens when needed, and the callback gets
 * true once the client is ready (ACTION_TELEGRAM_ONOFF), false when Telegram can't start.
 */
class TelegramConnector(private val activity: BaseActivity) {

    fun connect(callback: (Any?) -> Unit) {
        val app = activity.app
        if (app.prefs.isTelegramOn || app.telegram.client != null) {
            app.prefs.prefs.edit().putBoolean("telegramOn", false).apply()
            app.telegram.close()
            callback(false)
        } else {
            turnOn(callback)
        }
    }

    fun turnOn(callback: (Any?) -> Unit) {
        val app = activity.app
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this)
                callback(app.prefs.isTelegramOn)
            }
        }
        LocalBroadcastManager.getInstance(app)
            .registerReceiver(receiver, IntentFilter("com.soltetix.messenger.ACTION_TELEGRAM_ONOFF"))
        app.telegram.initialize()
        if (app.telegram.client == null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
            callback(false)
        }
    }
}
