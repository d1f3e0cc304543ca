package app.wifidirect

import android.os.Build

/**
 * Runs once discovery has stopped: leaves any Wi-Fi Direct group, and on a final stop
 * ([stopping]) also withdraws the advertised service and closes the channel. Then [next] runs,
 * whether or not those calls succeeded.
 */
class StopAction(
    private val manager: WifiDirectManager,
    private val reason: String?,
    private val stopping: Boolean,
    private val next: (() -> Any?)?
) : () -> Unit {

    override fun invoke() {
        val channel = manager.channel
        if (channel == null) {
            next?.invoke()
            return
        }
        if (stopping) {
            manager.manager.clearLocalServices(channel, LogActionListener("clearLocalServices - $reason"))
        }
        manager.manager.removeGroup(channel, LogActionListener("removeGroup - $reason", null, null, {
            if (stopping && manager.channel === channel) {
                manager.channel = null
                if (Build.VERSION.SDK_INT >= 27) channel.close()
            }
            next?.invoke()
        }))
    }
}
