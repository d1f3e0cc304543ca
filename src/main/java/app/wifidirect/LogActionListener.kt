/*
 * Adapts WifiP2pManager.ActionListener: each result is logged under the action name, then the
 * success or failure callback runs, and the finally callback runs after either one.
 */
package app.wifidirect

import android.net.wifi.p2p.WifiP2pManager
import com.soltetix.messenger.AppUtils

class LogActionListener(
    val action: String,
    val successCallback: (() -> Unit)? = null,
    val failureCallback: (() -> Unit)? = null,
    val finallyCallback: (() -> Unit)? = null
) : WifiP2pManager.ActionListener {

    /**
     * The compiled form of the default-argument call: [defaults] is its mask, and the callbacks
     * that it leaves to their defaults arrive as null already.
     */
    constructor(
        action: String,
        successCallback: (() -> Unit)?,
        failureCallback: (() -> Unit)?,
        finallyCallback: (() -> Unit)?,
        @Suppress("UNUSED_PARAMETER") defaults: Int
    ) : this(action, successCallback, failureCallback, finallyCallback)

    override fun onSuccess() {
        AppUtils.logDebug("LogActionListener.onSuccess", "FINEST: Action $action success")
        // The success callback runs before the finally callback, and a null callback is skipped.
        successCallback?.invoke()
        finallyCallback?.invoke()
    }

    override fun onFailure(reason: Int) {
        // Known reason codes get their constant names; any other code keeps its number, so 7 is
        // logged as "UNKNOWN: 7".
        val reasonString = when (reason) {
            WifiP2pManager.BUSY -> "BUSY"
            WifiP2pManager.ERROR -> "ERROR"
            WifiP2pManager.P2P_UNSUPPORTED -> "P2P_UNSUPPORTED"
            WifiP2pManager.NO_SERVICE_REQUESTS -> "NO_SERVICE_REQUESTS"
            else -> "UNKNOWN: $reason"
        }

        AppUtils.logDebug("LogActionListener.onFailure", "WARNING: Action $action failed: $reasonString")
        failureCallback?.invoke()
        finallyCallback?.invoke()
    }
}
