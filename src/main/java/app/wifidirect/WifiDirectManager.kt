package app.wifidirect

import app.tasks.TaskRunnable
import com.soltetix.messenger.App
import com.soltetix.messenger.AppHelper
import app.actions.MultiActionReceiver
import com.soltetix.messenger.g10n.ProgressBar
import app.dispatch.ActionRunnable as DispatchRunnable
import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.soltetix.messenger.AppUtils
import java.net.ServerSocket
import java.util.Random

/**
 * Manages Wi-Fi Direct service discovery. The view constructors reuse the same fields to hold views.
 */
class WifiDirectManager {

    /**
     * Fields are typed Any? because each constructor stores different kinds of objects in them.
     * The methods cast them to the Wi-Fi Direct types, so they work only on an instance built by
     * the App constructor.
     */
    @JvmField val context: Any?
    @JvmField val handler: Any?
    @JvmField val p2pManager: Any?
    @JvmField var receiver: Any? = null
    @JvmField val discoveryRunnable: Any?
    @JvmField val stateDispatcher: Any?
    @JvmField val myNumber: Any?
    @JvmField val otherNumber: Any?
    @JvmField var extra: Any? = null
    @JvmField var state: Any? = null
    @JvmField var p2pChannel: Any? = null
    @JvmField var dnsSdListener: Any? = null
    @JvmField var serverSocket: Any? = null

    // The premium screen's binding (14-view constructor) reads some views under these names.
    val discoveryTimeoutTask: Any? get() = discoveryRunnable
    val statusView: Any? get() = state
    val broadcastReceiver: Any? get() = receiver

    // The fields of the Wi-Fi Direct constructor, typed, under the names the AirMsg code uses.
    val stateNotifier: AirMsgManagerList get() = stateDispatcher as AirMsgManagerList
    val manager: WifiP2pManager get() = p2pManager as WifiP2pManager
    var channel: WifiP2pManager.Channel?
        get() = p2pChannel as WifiP2pManager.Channel?
        set(value) { p2pChannel = value }
    var lookupListener: DnsSdLookupListener?
        get() = dnsSdListener as DnsSdLookupListener?
        set(value) { dnsSdListener = value }
    /** The DNS-SD services found so far; null once stopped. */
    val discovery: DnsSdLookupListener? get() = lookupListener

    /** The DNS-SD request that each discovery run adds; made on first use. */
    var serviceRequest: WifiP2pDnsSdServiceRequest? = null

    /** Device address of the peer being connected to; null while only discovering. */
    var targetAddress: String? = null

    fun stateMachine(newState: WifiDirectState) = setState(newState)

    fun changeState(methodName: String?, vararg targetStates: WifiDirectState) = checkState(methodName, *targetStates)

    fun runStep(reason: String?, callback: () -> Any?) = stopServiceDiscovery(reason, callback)

    /**
     * Advertises this device (instance "AirMsg", type "_sms_p2p._tcp", TXT "id" and "name") and
     * starts looking for others.
     */
    fun startDiscovery() {
        checkState("startDiscovery", WifiDirectState.DISCOVER)
        val channel = channel ?: return
        val record = mapOf("id" to (myNumber as String? ?: ""), "name" to (otherNumber as String? ?: ""))
        val service = WifiP2pDnsSdServiceInfo.newInstance("AirMsg", "_sms_p2p._tcp", record)
        manager.addLocalService(channel, service, LogActionListener("addLocalService"))
        registerDnsSdListeners()
    }

    /** Sets the DNS-SD listeners and runs discovery, replacing a pending rediscovery. */
    fun registerDnsSdListeners() {
        (handler as Handler).removeCallbacks(discoveryRunnable as TaskRunnable)
        scheduleDiscovery()
    }

    /** Back to searching after a connection failed or was lost. */
    fun rediscover() {
        targetAddress = null
        setState(WifiDirectState.DISCOVER)
        registerDnsSdListeners()
    }

    /** Leaves a group that is forming or formed, then searches again. */
    fun disconnect() {
        AppHelper.log("WifiDirectManager.disconnect", "INFO: Disconnect called")
        (serverSocket as ServerSocket?)?.let { runCatching { it.close() } }
        serverSocket = null
        stopServiceDiscovery("disconnect", StopAction(this, "disconnect", false) { rediscover() })
    }

    // Holds views; the layout itself is not stored
    constructor(
        layout: ConstraintLayout, first: View, second: View, third: View, fourth: View, fifth: View, sixth: View,
        seventh: View, eighth: View, ninth: TextView, tenth: TextView, eleventh: TextView, twelfth: View,
        thirteenth: View
    ) {
        context = first
        handler = second
        p2pManager = third
        receiver = fourth
        discoveryRunnable = fifth
        stateDispatcher = sixth
        myNumber = seventh
        otherNumber = eighth
        extra = ninth
        state = tenth
        p2pChannel = eleventh
        dnsSdListener = twelfth
        serverSocket = thirteenth
    }

    /**
     * Accepts one state, meaning that exact state, or two states, meaning an inclusive range. Any
     * other count throws IllegalArgumentException. A current state outside the range throws
     * IllegalStateException.
     */
    fun checkState(methodName: String?, vararg targetStates: WifiDirectState) {
        require(!(targetStates.isEmpty() || targetStates.size > 2)) { "Target states must be an array of length 1 or 2" }
        val current = state as WifiDirectState
        if (current.isGreaterOrEqualThan(targetStates[0])) {
            val last = targetStates[targetStates.size - 1]
            if (current.isLessOrEqualThan(last)) {
                return
            }
        }
        throw IllegalStateException("Invalid state: " + current.name + " to call " + methodName)
    }

    /**
     * Requires the state to be exactly DISCOVER. If the channel or listener is null, nothing is
     * registered and no rediscovery is posted.
     */
    fun scheduleDiscovery() {
        checkState("scheduleDiscovery", WifiDirectState.DISCOVER)
        val channel = p2pChannel as WifiP2pManager.Channel?
        if (channel != null) {
            val listener = dnsSdListener as DnsSdLookupListener?
            if (listener != null) {
                (p2pManager as WifiP2pManager).setDnsSdResponseListeners(channel, listener, listener)
                scheduleRediscovery()
            }
        }
    }

    /** Clears service requests and posts the next discovery run after a random 10 to 20 second delay. */
    fun scheduleRediscovery() {
        // Checks the state instead of calling checkState, so a delayed run after stop does nothing
        // rather than throwing.
        if (state == WifiDirectState.DISCOVER) {
            val channel = p2pChannel as WifiP2pManager.Channel?
            if (channel != null) {
                // Old service requests are cleared before the next discovery run adds new ones.
                val listener = LoggerActionListener("clearServiceRequests", ChannelAction(this, channel, 3), null, null, 12)
                (p2pManager as WifiP2pManager).clearServiceRequests(channel, listener)
            }
            (handler as Handler).postDelayed(discoveryRunnable as TaskRunnable, (Random(SystemClock.elapsedRealtime()).nextDouble() * 10000.0).toLong() + 10000L)
        }
    }

    /**
     * Sets the WifiDirect state, notifying listeners of the change if it differs.

     * @param newState The new state.
     */
    fun setState(newState : WifiDirectState) {
        val current = state as WifiDirectState
        // Setting the same state again dispatches nothing.
        if (current == newState) return
        AppHelper.log(
            "WifiDirectManager.setState",
            "FINEST: Changing state from: " + current.name + " to " + newState.name
        )
        // The field is updated before the post, so dispatched listeners that read the state see
        // the new value. They run later, on the handler's looper.
        state = newState
        val dispatcher = stateDispatcher as StateDispatcher
        dispatcher.handler.post(DispatchRunnable(5, dispatcher, newState))
    }

    /**
     * Order matters: setting NONE before stopServiceDiscovery makes any rediscovery already in
     * flight a no-op. stopServiceDiscovery then removes the pending discovery run.
     */
    fun stop() {
        AppHelper.log("WifiDirectManager.stop", "INFO: Stop called")
        // Unregister receiver
        val currentReceiver = receiver as MultiActionReceiver?
        if (currentReceiver != null) {
            (context as Context).unregisterReceiver(currentReceiver)
        }
        receiver = null
        dnsSdListener = null

        // Once the state is NONE, scheduleRediscovery stops reposting itself.
        setState(WifiDirectState.NONE)

        // Close server socket
        val socket = serverSocket as ServerSocket?
        if (socket != null) {
            // A failing close is reported but does not stop the shutdown. The socket reference is
            // cleared either way.
            try {
                socket.close()
            } catch (e: Throwable) {
                AppUtils.logException("WifiDirectManager.stop", e)
            }
        }

        serverSocket = null
        stopServiceDiscovery("stop", StopAction(this, "stop", true, null))
    }

    /**
     * Stops service discovery by clearing the service requests, then runs the callback.
     */
    fun stopServiceDiscovery(reason: String?, callback: () -> Any?) {
        (handler as Handler).removeCallbacks(discoveryRunnable as TaskRunnable)
        // With no channel, the callback runs immediately. Otherwise it runs through
        // ChannelCallback, attached to the clear request.
        val channel = p2pChannel as WifiP2pManager.Channel?
        if (channel == null) {
            AppHelper.log("WifiDirectManager.stopServiceDiscovery", "WARN: p2pChannel is null")
            callback()
            return
        }
        val listener = LoggerActionListener("clearServiceRequests - $reason", null, null, ChannelCallback(this, channel, reason, callback, 2), 6)
        (p2pManager as WifiP2pManager).clearServiceRequests(channel, listener)
    }

    /**
     * The handler uses the main looper, so discovery runs and state dispatches happen on the main
     * thread.
     */
    constructor(app: App, myNumber: String?, otherNumber: String?) {
        context = app.applicationContext
        handler = Handler(Looper.getMainLooper())
        val systemService = (context as Context).getSystemService(Context.WIFI_P2P_SERVICE)
        p2pManager = systemService as WifiP2pManager
        discoveryRunnable = TaskRunnable(this, 6)
        stateDispatcher = StateDispatcher(handler as Handler)
        this.myNumber = myNumber
        this.otherNumber = otherNumber
        // Starts in NONE. The receiver, channel, listener and socket stay null until set
        // elsewhere.
        state = WifiDirectState.NONE
    }

    // Holds the root layout and its views
    constructor(
        root: ConstraintLayout, imageButton: ImageButton, firstButton: Button, secondButton: Button,
        frame: FrameLayout, progressBar: ProgressBar, view: View, firstText: TextView, secondText: TextView,
        thirdText: TextView, fourthText: TextView, fifthText: TextView, bottomView: View
    ) {
        this.context = root
        this.handler = imageButton
        this.p2pManager = firstButton
        this.receiver = secondButton
        this.discoveryRunnable = frame
        this.stateDispatcher = progressBar
        this.myNumber = view
        this.otherNumber = firstText
        this.extra = secondText
        this.state = thirdText
        this.p2pChannel = fourthText
        this.dnsSdListener = fifthText
        this.serverSocket = bottomView
    }
}
