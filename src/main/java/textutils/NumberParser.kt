package textutils

/** Number parsing that answers null instead of throwing. */
object NumberParser {
    @JvmStatic
    fun toLongOrNull(text: String): Long? = text.toLongOrNull()
}
