package app.util

/** Names of the AirMsg statuses, for the log. */
object StatusNames {
    @JvmStatic
    fun getStateName(status: Int): String = when (status) {
        0 -> "IDLE"
        1 -> "SEARCHING"
        2 -> "CONNECTING"
        3 -> "CONNECTED"
        else -> "UNKNOWN($status)"
    }
}
