package app.wifidirect

/** An AirMsgManager registered on a WifiDirectManager's state list (read as app or manager). */
class AirMsgListener(@JvmField val manager: AirMsgManager) {
    val app: AirMsgManager get() = manager
}
