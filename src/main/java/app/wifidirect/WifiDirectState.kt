/*
 * Orders the connection lifecycle so that progress can be compared. Each comparison uses the
 * ordinal, so reordering or inserting constants changes every result.
 */
package app.wifidirect

/** Connection states, compared by declaration order. */
enum class WifiDirectState {
    NONE,
    INITIALIZING,
    DISABLED,
    DISCOVER,
    CREATING_GROUP,
    GROUP_CREATED,
    CONNECTING,
    CONNECTED;

    /**
     * For example, CONNECTED.isGreaterThan(CONNECTING) is true.
     */
    fun isGreaterThan(otherState: WifiDirectState): Boolean {
        return ordinal > otherState.ordinal
    }

    fun isGreaterOrEqualThan(otherState: WifiDirectState): Boolean {
        return ordinal >= otherState.ordinal
    }

    fun isLessThan(otherState: WifiDirectState): Boolean {
        return ordinal < otherState.ordinal
    }

    fun isLessOrEqualThan(otherState: WifiDirectState): Boolean {
        return ordinal <= otherState.ordinal
    }
}
