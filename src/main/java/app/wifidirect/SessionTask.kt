package app.wifidirect

import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import com.soltetix.messenger.AppUtils

/**
 * Kind 0: connects to the device at [address] (a peer found by DNS-SD). The group that forms is
 * then taken up by MultiActionReceiver; if the request fails, discovery starts again.
 */
class SessionTask(
    private val manager: WifiDirectManager,
    private val address: String,
    private val kind: Int
) : () -> Unit {

    override fun invoke() {
        val channel = manager.channel
        if (kind != 0 || channel == null || manager.state != WifiDirectState.DISCOVER) return
        AppUtils.logDebug("WifiDirectManager.connect", "INFO: connecting to $address")
        manager.targetAddress = address
        manager.setState(WifiDirectState.CREATING_GROUP)
        val config = WifiP2pConfig()
        config.deviceAddress = address
        config.wps.setup = WpsInfo.PBC
        manager.manager.connect(channel, config, LogActionListener("connect", null, {
            if (manager.state == WifiDirectState.CREATING_GROUP) manager.rediscover()
        }))
    }
}
