/*
 * Writes one boolean preference through an editor saved asynchronously with apply.
 */
package storage

import android.content.SharedPreferences

/** Small SharedPreferences writes. */
object PrefsHelper {
    @JvmStatic
    fun putBoolean(prefs: SharedPreferences, key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
