/*
 * Tests, case-sensitively, whether text begins with prefix; an empty prefix matches.
 */
package strings

/** String tests. */
object PhoneRegionUtil {
    @JvmStatic
    fun startsWith(text: String, prefix: String) = text.startsWith(prefix)
}
