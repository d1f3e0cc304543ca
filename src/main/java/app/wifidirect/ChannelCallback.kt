package app.wifidirect

import android.net.wifi.p2p.WifiP2pManager
import app.actions.ActionTask
import com.soltetix.messenger.AppUtils

/**
 * Runs when the service requests of a stopped discovery are cleared: ActionTask kind 1 drops the
 * DNS-SD listeners and then runs [callback].
 */
class ChannelCallback(
    private val manager: WifiDirectManager,
    private val channel: WifiP2pManager.Channel,
    private val reason: String?,
    private val callback: () -> Any?,
    private val kind: Int
) : () -> Unit {

    override fun invoke() {
        AppUtils.logDebug("WifiDirectManager.stopServiceDiscovery", "FINE: discovery stopped ($reason, $kind)")
        ActionTask(manager, 1, channel, callback).invoke()
    }
}
