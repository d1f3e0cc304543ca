/*
 * Refers to a ringtone by a uri with a kind prefix such as custom:, music: or system:, where null
 * means the default sound; equality and hashing use only uri, so names are ignored.
 */
package com.soltetix.messenger

import android.net.Uri
import java.util.Locale

class Ringtone(val uri: String?, val name: String? = null) {

    override fun equals(other: Any?): Boolean {
        return other is Ringtone && uri == other.uri
    }

    fun getNotificationUri(): Uri? {
        var uri = uri ?: return null

        val i = uri.indexOf(':')

        if (i != -1) {
            uri = uri.substring(i + 1)
        }

        return Uri.parse(uri)
    }

    override fun hashCode(): Int {
        return uri?.hashCode() ?: 0
    }

    fun isCustom(): Boolean {
        return uri?.startsWith("custom:") == true
    }

    val isDefault: Boolean
        get() = uri == null

    val isMusic: Boolean
        get() = uri?.startsWith("music:") == true

    fun isSystem(): Boolean {
        return uri?.startsWith("system:") == true
    }

    companion object {

        class Custom {

            var filename = ""
            var names: Map<String, String> = linkedMapOf()

            /**
             * Falls back from the device language to English, then to the first entry in insertion
             * order, then to ???.
             */
            val name: String
                get() = names[Locale.getDefault().language] ?: names["en"] ?: names.values.firstOrNull() ?: "???"

        }

    }

}
