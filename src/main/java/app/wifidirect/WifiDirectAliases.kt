package app.wifidirect

// Names under which the Wi-Fi Direct code refers to classes of this package.

/** Posts a found peer to the listeners (ActionRunnable kind 0). */
typealias NotifierTask = ActionRunnable

/** Handles a peer found by DNS-SD (CallbackDispatcher kind 0). */
typealias DeviceFoundCallback = CallbackDispatcher

/** Opens the AirMsg socket once a group is formed (SocketOpener kind 0). */
typealias Adjustments = SocketOpener

typealias ConnectionState = WifiDirectState

typealias LoggerActionListener = LogActionListener

/** Continuation after discovery stopped on the way to connecting. */
typealias SessionStep = StopAction
