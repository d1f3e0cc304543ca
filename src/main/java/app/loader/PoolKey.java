/*
 * Recyclable key wrapper. obtain takes an instance from the shared deque, or creates one if the
 * deque is empty, then sets its value. Equality and hash code both come from value, so two keys
 * wrapping equal values match in LruObjectPool, which returns evicted keys to the deque.
 */
package app.loader;

import java.util.ArrayDeque;

public final class PoolKey {
    public static final ArrayDeque pool = new ArrayDeque(0);
    public Object value;

    public static PoolKey obtain(Object obj) {
        PoolKey poolKey;
        ArrayDeque arrayDeque = pool;
        synchronized (arrayDeque) {
            poolKey = (PoolKey) arrayDeque.poll();
        }
        if (poolKey == null) {
            poolKey = new PoolKey();
        }
        // Overwrites whatever value a recycled instance held before.
        poolKey.value = obj;
        return poolKey;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof PoolKey) {
            PoolKey poolKey = (PoolKey) obj;
            poolKey.getClass();
            // value must be non-null, otherwise equals and hashCode throw NullPointerException.
            if (value.equals(poolKey.value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }
}
