package app.actions

import app.wifidirect.WifiDirectManager
import app.wifidirect.WifiDirectState

/**
 * Continuation on a WifiDirectManager once its discovery has stopped. Kind 2: Wi-Fi Direct was
 * switched off, so the manager goes to DISABLED.
 */
class ManagerAction(private val manager: WifiDirectManager, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 2) manager.setState(WifiDirectState.DISABLED)
    }
}
