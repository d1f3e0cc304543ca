/*
 * LRU cache whose evicted PoolKey keys are pushed back into PoolKey's shared deque, where
 * PoolKey.obtain can reuse them.
 */
package app.loader;

import com.bumptech.glide.util.LruCache;

import java.util.ArrayDeque;

public final class LruObjectPool extends LruCache {
    @Override
    public final void onItemEvicted(Object key, Object value) {
        PoolKey poolKey = (PoolKey) key;
        poolKey.getClass();
        ArrayDeque arrayDeque = PoolKey.pool;
        // Locks the same deque that obtain locks, because ArrayDeque is not thread-safe.
        synchronized (arrayDeque) {
            arrayDeque.offer(poolKey);
        }
    }

    public LruObjectPool(long maxSize) {
        super(maxSize);
    }
}
