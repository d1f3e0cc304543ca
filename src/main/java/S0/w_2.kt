package S0

import androidx.work.Logger

/** WorkManager's logger under its shrunk name: d() is the logger, a(tag, message) logs at debug level. */
object w_2 {
    @JvmStatic
    fun d(): w_2 = this

    fun a(tag: String, message: String) {
        Logger.get().debug(tag, message)
    }
}
