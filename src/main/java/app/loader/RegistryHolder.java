/*
 * Pairs a new MultiModelLoaderRegistry built on the given array pool with a new ListPool.
 */
package app.loader;

import app.binding.ActivityBinding;
import app.pool.ListPool;

public final class RegistryHolder {
    public final ListPool listPool;
    public final MultiModelLoaderRegistry loaders;

    public RegistryHolder(ActivityBinding arrayPool) {
        MultiModelLoaderRegistry registry = new MultiModelLoaderRegistry(arrayPool);
        // ListPool is created with 3 as its argument; the registry uses the separate shared
        // ArrayListPool.
        ListPool pool = new ListPool(3);
        this.loaders = registry;
        this.listPool = pool;
    }
}
