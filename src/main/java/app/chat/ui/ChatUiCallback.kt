package app.chat.ui

/**
 * Small callbacks of the chat screen, chosen by kind: 1 the panel's emoji was picked and is sent as
 * a text message; 3 the result of an ActivityRequest: when it succeeded (true) the chat reloads, so
 * that messages of the newly joined transport show.
 */
class ChatUiCallback(val activity: ChatBaseActivity, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            1 -> {
                val emoji = value as String?
                if (!emoji.isNullOrEmpty()) activity.sendText(emoji)
            }
            else -> {
                if (value == true && !activity.isFinishing) {
                    activity.chatMessagesFragment?.reloadMessages(activity.pendingTime)
                    activity.invalidateOptionsMenu()
                }
            }
        }
    }
}
