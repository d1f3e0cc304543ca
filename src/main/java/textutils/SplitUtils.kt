package textutils

/** Text matching helpers. */
object SplitUtils {
    /** Whether text holds part, ignoring case when ignoreCase. */
    @JvmStatic
    fun contains(text: CharSequence, part: CharSequence, ignoreCase: Boolean): Boolean = text.contains(part, ignoreCase)
}
