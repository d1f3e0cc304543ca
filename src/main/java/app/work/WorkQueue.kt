package app.work

import androidx.work.impl.model.WorkGenerationalId

/**
 * Where WorkManager's executed work is reported (library code, ActionRunnable kind 23): the
 * listeners in [items] are told of each finished run under [lock].
 */
class WorkQueue {
    @JvmField val lock = Any()
    @JvmField val items = ArrayList<Listener>()

    fun interface Listener {
        /** A run ended; [reschedule] tells whether it is to run again. */
        fun onItem(item: WorkGenerationalId, reschedule: Boolean)
    }
}
