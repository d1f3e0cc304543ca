package app.dispatch

import java.util.concurrent.Executor

/**
 * Runs tasks one after another on [executor] (WorkManager's serial executor): each task runs as
 * ActionRunnable kind 0, which releases the guard when the task ends, and the release starts the
 * next task.
 */
class ScopeGuard(private val executor: Executor) : Executor {
    private val lock = Any()
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    override fun execute(command: Runnable) {
        synchronized(lock) {
            tasks.addLast(ActionRunnable(0, command, this))
            if (active == null) scheduleNext()
        }
    }

    fun release() {
        synchronized(lock) { scheduleNext() }
    }

    private fun scheduleNext() {
        val next = tasks.removeFirstOrNull()
        active = next
        if (next != null) executor.execute(next)
    }
}
