package app.wifidirect

import android.net.wifi.p2p.WifiP2pManager
import com.soltetix.messenger.AppUtils

/** The framework dropped the Wi-Fi Direct channel: the manager forgets it and stops. */
class WifiDirectChannelListener(private val manager: WifiDirectManager) : WifiP2pManager.ChannelListener {
    override fun onChannelDisconnected() {
        AppUtils.logDebug("WifiDirectManager.onChannelDisconnected", "WARNING: channel lost")
        manager.channel = null
        if (manager.state != WifiDirectState.NONE) manager.stop()
    }
}
