/*
 * Holds the log tag and the one-hour interval that caps unfinishedWorkCheck's retry delay.
 */
package app.work

import androidx.work.Logger
import java.util.concurrent.TimeUnit

internal object UnfinishedWorkConfig {
    val tag = Logger.tagWithPrefix("UnfinishedWorkListener")
    val checkIntervalMillis = TimeUnit.HOURS.toMillis(1L)
}
