/*
 * Opens the TCP link between two Wi-Fi Direct peers on port 35467 in two stages. A kind-0 instance
 * checks that the group is created and that a client has the owner's address, closes any old
 * server socket, sets CONNECTING and queues a kind-1 instance on a background thread, with
 * ActionHandler kind 1 receiving the result. The kind-1 instance either connects as client,
 * retrying while the state stays CONNECTING, or accepts as server with a 15 s timeout. It returns
 * the socket, or null. The two constructors differ only in parameter order, which picks the kind.
 */
package app.wifidirect

import app.actions.ActionHandler
import android.content.Context
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

class SocketOpener : () -> Any? {
    /** 0 starts opening the socket, 1 connects or accepts it in the background. */
    val kind: Int
    val manager: WifiDirectManager
    val isServer: Boolean
    /**
     * A null address is allowed only for the server side. A client without it falls back to
     * discovery.
     */
    val groupOwnerAddress: InetAddress?

    constructor(manager: WifiDirectManager, isServer: Boolean, groupOwnerAddress: InetAddress?) {
        kind = 0
        this.manager = manager
        this.isServer = isServer
        this.groupOwnerAddress = groupOwnerAddress
    }

    constructor(isServer: Boolean, manager: WifiDirectManager, groupOwnerAddress: InetAddress?) {
        kind = 1
        this.isServer = isServer
        this.manager = manager
        this.groupOwnerAddress = groupOwnerAddress
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // Outside GROUP_CREATED the call does nothing and returns Unit.
                if (manager.state == WifiDirectState.GROUP_CREATED) {
                    manager.checkState("openSocket", WifiDirectState.GROUP_CREATED)
                    if (!isServer && groupOwnerAddress == null) {
                        AppUtils.logDebug("WifiDirectManager.openSocket", "SEVERE: Missing connect information")
                        manager.setState(WifiDirectState.DISCOVER)
                        // The client drops back to DISCOVER and registers its DNS-SD listeners
                        // again, so that peers can be found anew.
                        manager.registerDnsSdListeners()
                    } else {
                        (manager.serverSocket as ServerSocket?)?.runCatching { close() }
                        manager.serverSocket = null
                        manager.setState(WifiDirectState.CONNECTING)
                        val context = manager.context as Context
                        AppUtils.getApp(context)
                        // Putting isServer first picks the second constructor, so the queued
                        // instance runs the kind-1 connect/accept branch.
                        App.runInBackground(
                            SocketOpener(
                                isServer,
                                manager,
                                groupOwnerAddress
                            ), ActionHandler(manager, 1))
                    }
                }
                return Unit
            }
            else -> {
                var soc: Socket? = null
                if (!isServer) {
                    // Each failed try costs up to 5 s of connect timeout plus a 1 s sleep. If the
                    // state leaves CONNECTING, the loop ends with soc still null.
                    while (manager.state == WifiDirectState.CONNECTING) {
                        try {
                            val client = Socket()
                            client.connect(InetSocketAddress(groupOwnerAddress, 35467), 5000)
                            soc = client
                            break
                        } catch (e: IOException) {
                            AppUtils.logDebug("WifiDirectManager.openSocket", "WARNING: Can't open client socket, retry...")
                            AppUtils.logException("WifiDirectManager.openSocket", e)
                            Thread.sleep(1000L)
                        }
                    }
                } else {
                    try {
                        val s = ServerSocket(35467)
                        s.soTimeout = 15000
                        // The socket is stored on the manager before accept, so that a later
                        // kind-0 call can close it.
                        manager.serverSocket = s
                        // Accept blocks for at most 15000 ms. A timeout throws
                        // SocketTimeoutException, an IOException, which is caught below and leaves
                        // soc null.
                        soc = s.accept()
                    } catch (e: IOException) {
                        AppUtils.logDebug("WifiDirectManager.openSocket", "SEVERE: Can't open server socket")
                        AppUtils.logException("WifiDirectManager.openSocket", e)
                    }
                }
                // Null means no peer connected, whether on the server or the client side.
                return soc
            }
        }
    }
}
