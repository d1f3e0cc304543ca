package app.cachekey;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * A do-nothing signature that does not affect data caching in any way.  Normally objects implement
 * {@link Key#updateDiskCacheKey(java.security.MessageDigest)} to generate unique cache keys, but in some
 * cases data needs to be cached without being affected by any
 * external signature.
 */
public final class EmptySignature implements Key {
    /**
     * Use this shared instance. equals is not overridden, so separate instances never compare
     * equal.
     */
    public static final EmptySignature INSTANCE = new EmptySignature();

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
