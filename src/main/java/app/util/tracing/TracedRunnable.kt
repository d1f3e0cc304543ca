package app.util.tracing

import android.os.Trace
import app.function.Action
import com.facebook.internal.security.OidcSecurityUtil
import java.net.URL
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * Runs either a traced task that reports its outcome, or an OIDC key fetch,
 * depending on the constructor used.
 */
class TracedRunnable :
    Runnable {

    /**
     * Selects the branch in run: 0 comes from the task constructor, 1 from the URL constructor.
     * The shared fields hold different types per kind and are cast back in run.
     */
    val kind: Int
    val source: Any?
    val label: String
    val payload: Any?
    val state: Any?
    val completion: Any?

    constructor(
        taskLauncher: TaskLauncher,
        label: String,
        action: Action,
        liveData: androidx.lifecycle.B_2,
        future: androidx.concurrent.futures.l_2
    ) {
        kind = 0
        source = taskLauncher
        this.label = label
        payload = action
        state = liveData
        completion = future
    }

    constructor(
        url: URL,
        result: kotlin.jvm.internal.u_2,
        label: String,
        lock: ReentrantLock,
        condition: Condition
    ) {
        kind = 1
        source = url
        payload = result
        this.label = label
        state = lock
        completion = condition
    }

    override fun run() {
        when (kind) {
            0 -> {
                val action = payload as Action
                val liveData = state as androidx.lifecycle.B_2
                val future = completion as androidx.concurrent.futures.l_2
                // Read once so that beginSection and endSection stay paired.
                val sectionsEnabled: Boolean = com.bumptech.glide.c_2.q()
                try {
                    if (sectionsEnabled) {
                        Trace.beginSection(com.bumptech.glide.c_2.x(label))
                    }
                    // Any Throwable becomes a FailureState and a failed future instead of
                    // escaping. The outer finally still ends the section.
                    try {
                        action.invoke()
                        // The success value goes to the live data first, then completes the
                        // future.
                        val success = TaskLauncher.SUCCESS
                        liveData.k(success)
                        future.a(success)
                    } catch (e: Throwable) {
                        liveData.k(FailureState(e))
                        future.b(e)
                    }
                } finally {
                    if (sectionsEnabled)
                        Trace.endSection()
                }
            }
            else -> {
                val lock = state as ReentrantLock
                // The lock, condition and result holder are passed through unchanged.
                OidcSecurityUtil.a(source as URL, payload as kotlin.jvm.internal.u_2, label, lock, completion as Condition)
            }
        }
    }
}
