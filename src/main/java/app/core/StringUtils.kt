package app.core

import android.content.SharedPreferences

object StringUtils {

    @JvmStatic
    fun putBoolean(prefs: SharedPreferences, key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    /** The url with one more query parameter: url + separator ("?" or "&") + name ("sub=") + value. */
    @JvmStatic
    fun appendParam(url: String, separator: String, name: String, value: String): String = url + separator + name + value

    /** The text without leading and trailing white space. */
    @JvmStatic
    fun trim(text: CharSequence): CharSequence = text.trim()
}
