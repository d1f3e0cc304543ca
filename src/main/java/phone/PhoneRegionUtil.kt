package phone

/** Address comparison for chats. */
object PhoneRegionUtil {
    /**
     * Whether two chat addresses name the same party. An address may carry a label after ';'
     * (AirMsg's "token;label"); only the part before it counts, so "id;Ann" matches "id".
     */
    @JvmStatic
    fun isSameNumber(first: String?, second: String?): Boolean {
        if (first == null || second == null) return false
        return first.substringBefore(';') == second.substringBefore(';')
    }

    /** Whether two ISO country codes name the same region; case does not count ("de" is "DE"). */
    @JvmStatic
    fun isSameRegion(first: String?, second: String?): Boolean = first != null && first.equals(second, ignoreCase = true)
}
