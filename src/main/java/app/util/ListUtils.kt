package app.util

/** List helpers (Kotlin's collection functions). */
object ListUtils {
    /** The first element, or null for an empty list. */
    @JvmStatic
    fun <T> first(list: List<T>): T? = list.firstOrNull()

    @JvmStatic
    fun <T> toArrayList(elements: Collection<T>): ArrayList<T> = ArrayList(elements)

    @JvmStatic
    fun toLongArray(elements: Collection<Long>): LongArray = elements.toLongArray()

    @JvmStatic
    fun <T> toList(elements: Collection<T>): List<T> = elements.toList()

    @JvmStatic
    fun <T> firstOrNull(list: List<T>): T? = list.firstOrNull()

    @JvmStatic
    fun <T> singletonList(element: T): List<T> = listOf(element)
}
