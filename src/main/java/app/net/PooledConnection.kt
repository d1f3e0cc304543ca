package app.net

import java.net.Socket

/** A pooled HTTP connection: its socket, the calls using it and when it last became idle. */
class PooledConnection(@JvmField val socket: Socket) {
    @JvmField val allocations = ArrayList<Any>()
    @JvmField var idleAtNanos: Long = System.nanoTime()
}
