package app.util

/** Collection helpers under the names the callers use. */
object CollectionUtils {
    @JvmStatic
    fun <T> asList(elements: Array<T>): List<T> = elements.asList()
}
