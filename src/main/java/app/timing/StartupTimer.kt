package app.timing

import android.os.SystemClock
import com.soltetix.messenger.AppUtils

/**
 * Start-up timing log. A step recorded as dependent is timed from the previous step, any other
 * from the start of the timer; begin/end time a named span. [decimals] is the precision of the
 * logged seconds.
 */
class StartupTimer(private val decimals: Int) {
    private val startTime = SystemClock.elapsedRealtime()
    private var lastTime = startTime
    private var lastName = "Start"
    private val spans = HashMap<String, Long>()

    @Synchronized
    fun record(name: String, isDependentInit: Boolean) {
        val now = SystemClock.elapsedRealtime()
        log(lastName, now - if (isDependentInit) lastTime else startTime)
        lastTime = now
        lastName = name
    }

    fun mark(name: String, isDependentInit: Boolean) = record(name, isDependentInit)

    @Synchronized
    fun finish(name: String) {
        val now = SystemClock.elapsedRealtime()
        log(name, now - lastTime)
        log("Total", now - startTime)
        lastTime = now
        lastName = "Start"
    }

    @Synchronized
    fun begin(name: String, isDependentInit: Boolean) {
        spans[name] = if (isDependentInit) lastTime else SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun end(name: String) {
        val begun = spans.remove(name) ?: return
        log(name, SystemClock.elapsedRealtime() - begun)
    }

    private fun log(name: String, millis: Long) {
        AppUtils.logDebug("StartupTimer", "%s: %.${decimals}f s".format(name, millis / 1000.0))
    }
}
