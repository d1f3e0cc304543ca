package app.work

import androidx.work.Logger
import kotlinx.coroutines.delay

/**
 * Always returns true once the wait ends; attempt 3 waits 90000 ms, and attempt 120 onward waits
 * the full hour.
 */
internal suspend fun unfinishedWorkCheck(throwable: Throwable, attempt: Long): Boolean {
    Logger.get().error(UnfinishedWorkConfig.tag, "Cannot check for unfinished work", throwable)
    // Back off linearly per attempt, capped at the check interval
    val delayMillis = minOf(attempt * 30000, UnfinishedWorkConfig.checkIntervalMillis)
    delay(delayMillis)
    return true
}
