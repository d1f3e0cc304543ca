package com.soltetix.messenger

/** The app's log (AppUtils.logDebug and logException), under the name the listeners use. */
object AppLogger {
    @JvmStatic
    fun log(tag: String, message: String) = AppUtils.logDebug(tag, message)

    @JvmStatic
    fun logError(tag: String, error: Throwable) = AppUtils.logException(tag, error)
}
