package app.sync

/** Runs [task] unless it was cancelled first. */
class CancellableRunnable(private val task: Runnable) : Runnable {
    @Volatile
    var cancelled = false

    override fun run() {
        if (!cancelled) task.run()
    }
}
