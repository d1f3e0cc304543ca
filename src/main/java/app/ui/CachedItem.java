/*
 * Holds a cache key, its creation time in epoch milliseconds, and a mutable hit counter that
 * starts at zero.
 */
package app.ui;

public final class CachedItem
{
    public final String key;
    public final long createdAt;
    public long hits;

    public CachedItem(String key)
    {
        super();
        long createdAt = System.currentTimeMillis();
        this.key = key;
        this.createdAt = createdAt;
    }
}
