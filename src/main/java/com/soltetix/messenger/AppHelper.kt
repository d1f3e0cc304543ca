package com.soltetix.messenger

/** App-wide helpers under the names the Wi-Fi Direct code calls. */
object AppHelper {
    /** Debug log line, as AppUtils.logDebug. */
    @JvmStatic
    fun log(tag: String, msg: String) = AppUtils.logDebug(tag, msg)

    /** The app of a context. */
    @JvmStatic
    fun from(context: android.content.Context): App = AppUtils.getApp(context)
}
