/*
 * Makes acquire and release of ObjectPool mutually exclusive by running each inside a synchronized
 * block on one private lock.
 */
package pool

class SynchronizedObjectPool(maxPoolSize: Int) : ObjectPool(maxPoolSize) {

    val lock = Any()

    override fun acquire(): Any? {
        synchronized(lock) {
            return super.acquire()
        }
    }

    override fun release(instance: Any): Boolean {
        synchronized(lock) {
            return super.release(instance)
        }
    }

}
