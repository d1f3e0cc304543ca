package app.io

import java.net.Socket

/** Socket helpers. */
object SocketUtils {
    /** Closes the socket, ignoring a failure: the connection is being dropped anyway. */
    @JvmStatic
    fun closeQuietly(socket: Socket?) {
        try {
            socket?.close()
        } catch (e: Exception) {
            // Nothing to do: the socket is gone either way.
        }
    }
}
