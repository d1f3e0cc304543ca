package app.util

/** Collection helpers under the names the callers use. */
object ListUtils2 {
    /** The size of [elements] when known, else 10 (an initial capacity). */
    @JvmStatic
    fun sizeOf(elements: Iterable<*>): Int = if (elements is Collection<*>) elements.size else 10
}
