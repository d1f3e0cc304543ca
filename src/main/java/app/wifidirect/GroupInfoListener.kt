package app.wifidirect

import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import app.actions.MultiActionReceiver
import com.soltetix.messenger.AppUtils

/**
 * Answer to a group-info request made because a connection broadcast came without the group:
 * hands the group with the broadcast's infos to the receiver.
 */
class GroupInfoListener(
    private val receiver: MultiActionReceiver,
    private val info: WifiP2pInfo,
    private val networkInfo: NetworkInfo,
    private val manager: WifiDirectManager
) : WifiP2pManager.GroupInfoListener {

    override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
        if (group == null) {
            AppUtils.logDebug("WiFiDirectBroadcastReceiver.onGroupInfoAvailable", "WARNING: no group info, state = ${manager.state}")
            return
        }
        receiver.processNetworkChange(info, networkInfo, group)
    }
}
