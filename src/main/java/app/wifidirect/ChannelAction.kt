package app.wifidirect

import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest

/**
 * Kind 3, run once the old service requests are cleared: adds the DNS-SD service request (made on
 * first use) and starts a service discovery run. Does nothing once the manager left DISCOVER.
 */
class ChannelAction(
    private val manager: WifiDirectManager,
    private val channel: WifiP2pManager.Channel,
    private val kind: Int
) : () -> Unit {

    override fun invoke() {
        if (kind != 3 || manager.state != WifiDirectState.DISCOVER) return
        val request = manager.serviceRequest ?: WifiP2pDnsSdServiceRequest.newInstance()
        manager.serviceRequest = request
        manager.manager.addServiceRequest(channel, request, LogActionListener("addServiceRequest", {
            manager.manager.discoverServices(channel, LogActionListener("discoverServices"))
        }))
    }
}
