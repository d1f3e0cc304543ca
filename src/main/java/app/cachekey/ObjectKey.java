package app.cachekey;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

/**
 * An object that can be used as a cache key, whose {@link #hashCode()} and equality will be used
 * to determine field equality in cache keys.
 *
 * <p>Developers should beware of placing inner classes with references
 * to parent objects inside this object and should strive to use static
 * classes and {@link java.lang.ref.WeakReference}s to prevent
 * leaking parent objects.
 */
public final class ObjectKey implements Key {
    public final Object object;

    public ObjectKey(Object object) {
        // Rejecting null here lets equals, hashCode and updateDigest use object without further
        // checks.
        Preconditions.checkNotNull(object, "Argument must not be null");
        this.object = object;
    }

    /**
     * The digest comes from the wrapped object's toString, while equality and hashCode come from
     * its equals and hashCode.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(object.toString().getBytes(CHARSET));
    }

    @Override public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    @Override public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{" +
                "object=" + object +
                '}';
    }
}
