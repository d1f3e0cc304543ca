/*
 * Pairs the two Wi-Fi Direct DNS-SD callbacks to find AirMsg peers. A TXT record is stored by
 * device address only when every required key has a non-empty value. A later service response for
 * the instance AirMsg then reports that address and its stored record to the callback. A service
 * response that arrives before any matching TXT record is dropped, and every matching response
 * reports the device again.
 */
package app.wifidirect

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import com.soltetix.messenger.AppUtils
import java.util.HashMap

class DnsSdLookupListener(
    val requiredKeys: List<String>,
    val callback: (String, Map<String, String?>) -> Unit
) : WifiP2pManager.DnsSdServiceResponseListener, WifiP2pManager.DnsSdTxtRecordListener {

    val txtRecords = HashMap<String, Map<String, String?>>()

    /** The TXT records found so far, by device address. */
    val peers: HashMap<String, Map<String, String?>> get() = txtRecords

    /** Reports found devices to a two-argument dispatcher (CallbackDispatcher kind 0). */
    constructor(requiredKeys: List<String>, dispatcher: CallbackDispatcher) :
        this(requiredKeys, { device: String, record: Map<String, String?> -> dispatcher(device, record) })

    @Suppress("SpellCheckingInspection")
    private val type = "_sms_p2p._tcp" // requires lowercase

    init {
        // The TXT prefix check joins type unchanged to the lowercased instance name, so type
        // itself must be lowercase.
        require(type == type.lowercase()) { "Type must be in lowercase" }
    }

    override fun onDnsSdServiceAvailable(instanceName: String, registrationType: String, srcDevice: WifiP2pDevice) {
        AppUtils.logDebug("DnsSdLookupListener.onDnsSdServiceAvailable", "FINEST: Discovered service: $instanceName of type: $registrationType on ${srcDevice}")
        if (instanceName == "AirMsg" && registrationType.startsWith(type)) {
            val txtRecordMap = txtRecords[srcDevice.deviceAddress]
            if (txtRecordMap != null) {
                AppUtils.logDebug("DnsSdLookupListener.onDnsSdServiceAvailable", "FINER: Found device: $srcDevice with props: $txtRecordMap")
                callback(srcDevice.deviceAddress, txtRecordMap)
            }
        }

    }

    override fun onDnsSdTxtRecordAvailable(fullDomainName: String, txtRecordMap: Map<String, String?>, srcDevice: WifiP2pDevice) {
        AppUtils.logDebug("DnsSdLookupListener.onDnsSdTxtRecordAvailable", "FINEST: Service: $fullDomainName txt record: $txtRecordMap for $srcDevice")
        @Suppress("SpellCheckingInspection")
        if (fullDomainName.startsWith("AirMsg".lowercase() + "." + type)) {
            // With the keys id and name, a record that lacks name or has an empty name is skipped
            // whole.
            for (key in requiredKeys) {
                if (txtRecordMap[key].isNullOrEmpty())
                    return
            }
            AppUtils.logDebug("DnsSdLookupListener.onDnsSdTxtRecordAvailable", "FINER: Txt record match: $srcDevice with txtRecordMap: $txtRecordMap")
            // A newer record for the same address replaces the old one.
            txtRecords[srcDevice.deviceAddress] = txtRecordMap
        }
    }
}
