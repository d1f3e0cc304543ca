package app.tasks

import android.app.Application
import java.util.concurrent.Callable

/**
 * A posted or pooled step, chosen by kind:
 * 0 (callbacks, token) marks the activity being recreated (TaskRunnable kind 0) |
 * 1 (application, callbacks) removes those recreate callbacks again |
 * 4 (downloader, listener) runs a download on the pool and hands its bytes, or the failure, to the
 * listener, which posts it back to its own thread.
 */
class DelayedInvoke(val target: Any?, val kind: Int, val second: Any?, val flag: Boolean) : Runnable {

    private var token: Any? = null

    constructor(kind: Int, callbacks: RecreateLifecycleCallbacks, token: Any?) : this(callbacks, kind, null, false) {
        this.token = token
    }

    override fun run() {
        when (kind) {
            0 -> (target as RecreateLifecycleCallbacks).currentlyRecreatingToken = token
            1 -> (target as Application).unregisterActivityLifecycleCallbacks(second as RecreateLifecycleCallbacks)
            else -> {
                val result: Any? = try {
                    (target as Callable<*>).call()
                } catch (e: Exception) {
                    e
                }
                @Suppress("UNCHECKED_CAST")
                (second as (Any?) -> Any?).invoke(result)
            }
        }
    }
}
