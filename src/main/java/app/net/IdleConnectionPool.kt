package app.net

/**
 * A pool of kept-alive HTTP connections (the OkHttp-style pool whose cleanup loop is TaskRunnable
 * kind 19): at most [maxIdleConnections] idle ones, each kept for [keepAliveDurationNs].
 */
class IdleConnectionPool(
    @JvmField val maxIdleConnections: Int,
    @JvmField val keepAliveDurationNs: Long
) {
    @JvmField val connections = ArrayList<PooledConnection>()
    @JvmField var cleanupRunning = false

    /** How many calls still use the connection; one that just became unused counts as idle from [now]. */
    fun pruneAndGetAllocationCount(connection: PooledConnection, now: Long): Int {
        val count = connection.allocations.size
        if (count == 0 && connection.idleAtNanos > now) connection.idleAtNanos = now
        return count
    }
}
