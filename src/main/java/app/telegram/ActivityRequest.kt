package app.telegram

import app.actions.BaseActivity

/** A screen's request to join Telegram: the callback gets true once Telegram is on. */
class ActivityRequest(private val activity: BaseActivity) {

    fun start(callback: (Any?) -> Unit) {
        if (activity.app.prefs.isTelegramOn) {
            callback(true)
        } else {
            TelegramConnector(activity).turnOn(callback)
        }
    }
}
