/*
 * Read-only list over an array of enum constants, whose serialization is replaced by c_2.
 * Membership and index lookups use the element's ordinal as the array position.
 */
package c4

class b_2<E : Enum<E>>(@JvmField val a: Array<E>) : AbstractList<E>(), a_2<E>, java.io.Serializable
{
    private fun writeReplace(): Any {
        return c_2(a)
    }

    override val size: Int get() = a.size

    override operator fun contains(element: E): Boolean {
        // Assumes a[i] is the constant with ordinal i. Any element found at a different position
        // is reported absent.
        val ordinal = if (element is Enum<*>) element.ordinal else return false
        return a.getOrNull(ordinal) === element
    }

    override operator fun get(index: Int): E {
        val size = a.size
        if (index < 0 || index >= size)
            throw IndexOutOfBoundsException("index: $index, size: $size")
        return a[index]
    }

    override fun indexOf(element: E): Int {
        val ordinal = if (element is Enum<*>) element.ordinal else return -1
        return if (a.getOrNull(ordinal) === element) ordinal else -1
    }

    // Equal to indexOf because identity matching allows at most one hit.
    override fun lastIndexOf(element: E): Int = indexOf(element)
}
