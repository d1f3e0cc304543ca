/*
 * Holds the state of one AirMsg session over Wi-Fi Direct: the status, the peers found and the p2p
 * session objects. setStatus is the only place the status changes, and each change is broadcast
 * locally and starts or stops the foreground AirMsgService. startSearch runs only from idle: it
 * wipes earlier state through reset, builds a WifiDirectManager, attaches listener to it and steps
 * it through NONE, INITIALIZING and DISCOVER before discovery starts. reset tears all of this down
 * and returns to idle.
 */
package app.wifidirect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.actions.MultiActionReceiver
import app.util.StatusNames
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.airmsg.AirMsgService
import java.util.regex.Pattern

class AirMsgManager(val app: App) {

    // 0 = idle, 1 = searching, 3 = connected
    var status: Int = 0; private set
    /**
     * Filled by the listener through ActionRunnable kind 0, which adds a peer only while status is
     * 1 and only when no peer already has the same token.
     */
    val peers: MutableList<AirMsgPeer> = arrayListOf()

    var p2pSession: WifiDirectManager? = null
    val listener = AirMsgListener(this)
    var pendingSession: AirMsgCommunicator? = null
    var connectedPeer: AirMsgPeer? = null

    // Read under these names by the screens: the peer of the session and, for the peer list,
    // the status as its mode (1 all peers, 2 only the selected one) and the selected peer.
    val peer: AirMsgPeer? get() = connectedPeer
    val mode: Int get() = status
    val selected: AirMsgPeer? get() = connectedPeer

    fun setStatus(s: Int) {
        // Setting the current status again does nothing: no log, broadcast or service call. So the
        // reset inside startSearch, where status is already 0, sends nothing.
        if (status != s) {
            AppUtils.logDebug(
                "AirMsgManager.setStatus",
                "AIRMSG Status from ${StatusNames.getStateName(status)} to ${StatusNames.getStateName(s)}"
            )
            status = s
            LocalBroadcastManager.getInstance(app).sendBroadcast(
                Intent("com.soltetix.messenger.airmsg.ACTION_STATUS_CHANGED")
                    .putExtra("com.soltetix.messenger.airmsg.EXTRA_STATUS", s)
            )
            // Any status other than 0, such as 1 or 3, keeps the service in the foreground; only 0
            // stops it.
            if (s == 0) app.stopService(Intent(app, AirMsgService::class.java))
            else ContextCompat.startForegroundService(app, Intent(app, AirMsgService::class.java))

            if (s == 3) {
                AppUtils.logEvent(app, App.AnalyticsEvent.AirMsgConnected)
            }
        }
    }

    fun startSearch() {
        // Calling this while searching (status 1) or connected (3) throws; reset must bring the
        // status back to 0 first.
        if (status != 0)
            throw RuntimeException("AirMsgManager.startSearch cannot be called in current state: ${StatusNames.getStateName(status)}")

        reset()
        setStatus(1)
        val prefs = AppUtils.getApp(app).prefs
        p2pSession = WifiDirectManager(
            app,
            prefs.prefs.getString("deviceId", null) ?: "",
            prefs.profileName ?: ""
        ).apply {
            context as Context // the App constructor keeps the application context here
            stateNotifier.add(listener)
            AppUtils.logDebug("WifiDirectManager.start", "INFO: Start called")
            setState(WifiDirectState.NONE)
            serviceRequest = null
            lookupListener = DnsSdLookupListener(listOf("id", "name"), DeviceFoundCallback(this, 0))
            // An earlier receiver is unregistered before the new one is registered, so at most one
            // of them is registered.
            receiver?.let {
                it as BroadcastReceiver
                context.unregisterReceiver(it)
                receiver = null
            }
            val newReceiver = MultiActionReceiver(this, 4)
            receiver = newReceiver
            val filter = IntentFilter()
            filter.addAction("android.net.wifi.p2p.STATE_CHANGED")
            filter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE")
            ContextCompat.registerReceiver(context, newReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
            checkState("startServiceDiscovery", WifiDirectState.NONE)
            setState(WifiDirectState.INITIALIZING)
            // An existing channel is reused; initialize runs only when none is set.
            channel = channel
                ?: manager.initialize(context, Looper.getMainLooper(), WifiDirectChannelListener(this))
            setState(WifiDirectState.DISCOVER)
            startDiscovery()
        }
    }

    fun reset() {
        peers.clear()
        connectedPeer = null
        setStatus(0)
        // The session's listeners are cleared before its resources are released.
        pendingSession?.apply {
            statusListener = null
            messageListener = null
            progressListener = null
            errorListener = null
            releaseResources()
        }
        pendingSession = null
        p2pSession?.apply {
            // The listener is removed from stateNotifier before stop() is called on the session.
            stateNotifier.remove(listener)
            stop()
        }
        p2pSession = null
    }

    companion object {
        /**
         * Matches a UUID, with hyphens optional and in any letter case, then ';' and a non-empty
         * rest. For example, "123e4567-e89b-12d3-a456-426614174000;Phone" gives the UUID as group
         * 1 and "Phone" as group 2.
         */
        @JvmField
        val ID_PATTERN: Pattern = Pattern.compile(
            "^([0-9a-f]{8}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{12});(.+)$",
            Pattern.CASE_INSENSITIVE
        )
    }
}
