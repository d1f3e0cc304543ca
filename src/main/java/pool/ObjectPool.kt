/*
 * A fixed-capacity stack of instances backed by an array, where size marks the next free slot.
 * acquire pops the most recently stored item, and release pushes an item after rejecting one
 * already held. When the array is full, release returns false and put drops the instance without a
 * signal.
 */
package pool

import androidx.core.util.Pools

open class ObjectPool : Pools.Pool<Any> {

    val items: Array<Any?>
    var size: Int = 0

    constructor(maxPoolSize: Int) {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }

        items = arrayOfNulls(maxPoolSize)
    }

    constructor() {
        // Default max pool size is 256
        @Suppress("MagicNumber")
        items = arrayOfNulls(256)
    }

    fun put(instance: Any) {
        if (size < items.size) {
            items[size] = instance
            size++
        }
    }

    override fun acquire(): Any? {
        if (size > 0) {
            val lastPooledIndex = size - 1
            val instance = items[lastPooledIndex]
            // Clearing the slot stops the pool from keeping a reference to an item it has handed
            // out.
            items[lastPooledIndex] = null
            size -= 1
            return instance!!
        }

        return null
    }

    override fun release(instance: Any): Boolean {
        // Ensure the same instance isn't added to the pool more than once
        val isInPool = (0 until size).any { items[it] === instance }
        if (isInPool) {
            throw IllegalStateException("Already in the pool!")
        }

        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }

        return false
    }

}
