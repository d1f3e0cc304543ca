package app.wifidirect

import android.os.Handler
import android.os.Looper
import com.soltetix.messenger.AppUtils

/**
 * Status callback of an AirMsg session. Kind 1: the session's link was lost, so the manager is
 * reset (status 0) on the main thread; the chat then shows its reconnect panel.
 */
class AirMsgStatusCallback(private val manager: AirMsgManager, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        if (kind == 1) {
            Handler(Looper.getMainLooper()).post {
                // Only the session that is still current ends the connection.
                if (manager.pendingSession === value) {
                    AppUtils.logDebug("AirMsgManager.onDisconnected", "AIRMSG Session ended")
                    manager.reset()
                }
            }
        }
    }
}
