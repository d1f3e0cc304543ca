package app.wifi

import androidx.concurrent.futures.CallbackToFutureAdapter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Kind 10: the work of a future built by MultiTask.attachCompleter. Unless the future was cancelled
 * first (the shared flag), [work] runs and its result, or its failure, completes the future.
 */
class ActionRunnable(
    val cancelled: AtomicBoolean,
    val kind: Int,
    val completer: CallbackToFutureAdapter.Completer<Any?>,
    val work: () -> Any?
) : Runnable {
    override fun run() {
        if (cancelled.get()) return
        try {
            completer.set(work())
        } catch (t: Throwable) {
            completer.setException(t)
        }
    }
}
