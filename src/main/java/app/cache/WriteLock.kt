package app.cache

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/** A disk-cache write lock with the number of threads waiting for it. */
class WriteLock {
    val lock: Lock = ReentrantLock()
    var interestedThreads = 0
}
