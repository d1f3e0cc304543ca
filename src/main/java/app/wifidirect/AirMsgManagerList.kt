package app.wifidirect

import android.os.Handler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The listeners of one WifiDirectManager and the main-thread handler that their state changes,
 * found peers and opened sockets are posted on.
 */
class AirMsgManagerList(@JvmField val handler: Handler) : CopyOnWriteArrayList<AirMsgListener>()

typealias StateNotifier = AirMsgManagerList
typealias StateDispatcher = AirMsgManagerList
