package app.work

import androidx.work.Logger

/** WorkManager's logger, under the name ActionTask uses. */
object WorkLogger {
    @JvmStatic
    fun get(): Logger = Logger.get()
}
