package strings

/** Small text helpers of the chat screens. */
object SplitUtils {
    /** [text] padded with leading zeros to [length] characters, e.g. pad(2, "5") is "05". */
    @JvmStatic
    fun pad(length: Int, text: String): String = text.padStart(length, '0')

    /** Whether [text] is null or has no characters. */
    @JvmStatic
    fun isEmptyText(text: CharSequence?): Boolean = text.isNullOrEmpty()
}
