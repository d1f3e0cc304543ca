package app.util.tracing

import java.util.concurrent.atomic.AtomicBoolean

/** Kind 1: the cancellation listener of a future; it sets the flag that its work checks before it starts. */
class FutureListener(val cancelled: AtomicBoolean, val kind: Int) : Runnable {
    override fun run() {
        cancelled.set(true)
    }
}
