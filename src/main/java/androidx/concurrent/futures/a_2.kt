package androidx.concurrent.futures

/** Shared static helpers under the name the code uses. */
object a_2 {
    /** Appends [a] and [b] to [sb] and returns the whole text. */
    @JvmStatic
    fun q(sb: StringBuilder, a: String?, b: String?): String = sb.append(a).append(b).toString()

    /** Joins [a] and [b] ("+" and a phone number gives "+4912..."). */
    @JvmStatic
    fun o(a: String?, b: String?): String = a + b

    /** Stores [value] under [key] in [prefs]. */
    @JvmStatic
    fun x(prefs: android.content.SharedPreferences, key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }
}
