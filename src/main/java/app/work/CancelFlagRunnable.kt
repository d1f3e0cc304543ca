package app.work

import java.util.concurrent.atomic.AtomicBoolean

/** Cancellation listener of a future (MultiTask.attachCompleter): sets the shared flag, so work not yet started is skipped. */
class CancelFlagRunnable(val flag: AtomicBoolean, val kind: Int) : Runnable {
    override fun run() {
        flag.set(true)
    }
}
