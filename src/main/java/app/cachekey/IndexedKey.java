package app.cachekey;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A key object that stores both an {@link Key} and the index of that {@link Key} in a desired
 * ordering so that the combination can uniquely identify some stream of data.
 */
public final class IndexedKey implements Key {

    public final int index;
    public final Key key;

    /**
     * Constructor for a sub-key and an integer index used to identify the order of the keys
     *
     * @param index Index used to identify the order
     * @param key   The sub-key
     */
    public IndexedKey(int index, Key key) {
        this.index = index;
        this.key = key;
    }

    /**
     * Writes the sub-key first, then the index as four big-endian bytes, so index 1 adds 00 00 00
     * 01. Changing this order changes every derived cache key.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        key.updateDiskCacheKey(messageDigest);
        messageDigest.update(ByteBuffer.allocate(4 /*size of an int in bytes */).putInt(index).array());
    }

    /**
     * Equal only when both index and sub-key match. key must not be null, since equals and
     * updateDigest dereference it.
     */
    @Override public boolean equals(Object o) {
        if (o instanceof IndexedKey) {
            IndexedKey other = (IndexedKey) o;
            return index == other.index && key.equals(other.key);
        }
        return false;
    }

    @Override public int hashCode() {
        return Util.hashCode(index, key.hashCode());
    }
}
