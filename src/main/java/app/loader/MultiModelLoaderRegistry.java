/*
 * Keeps LoaderEntry records (model class, data class, factory) and builds loaders for the entries
 * that match. inUse marks entries whose factory is currently building. A factory that queries the
 * registry during its own build therefore skips itself instead of recursing without end.
 * buildLoader merges several matches into one loader, returns a single match as it is, and falls
 * back to emptyLoader when only in-use entries were passed over; otherwise it throws. Every method
 * is synchronized on the registry.
 */
package app.loader;

import app.binding.ActivityBinding;

import java.util.ArrayList;
import java.util.HashSet;

public final class MultiModelLoaderRegistry {
    /**
     * Shared by every registry instance as its listPool.
     */
    public static final ArrayListPool sharedPool = new ArrayListPool(10);
    public static final EmptyModelLoader emptyLoader = new EmptyModelLoader(2);
    public final ActivityBinding arrayPool;
    public final ArrayList entries;
    public final ArrayListPool listPool;
    public final HashSet inUse;

    public MultiModelLoaderRegistry(ActivityBinding activityBinding) {
        ArrayListPool arrayListPool = sharedPool;
        this.entries = new ArrayList();
        this.inUse = new HashSet();
        this.arrayPool = activityBinding;
        this.listPool = arrayListPool;
    }

    public final synchronized ModelLoader buildLoader(Class modelClass, Class dataClass) {
        boolean skipped;
        ModelLoader modelLoader;
        skipped = false;
        ArrayList arrayList = new ArrayList();
        try {
            // Entries are visited in registration order, so earlier registrations come first in
            // the result.
            for (LoaderEntry loaderEntry : (ArrayList<LoaderEntry>) this.entries) {
                if (this.inUse.contains(loaderEntry)) {
                    // Set for any entry under construction, even one whose classes would not
                    // match.
                    skipped = true;
                } else if (loaderEntry.modelClass.isAssignableFrom(modelClass) && loaderEntry.dataClass.isAssignableFrom(dataClass)) {
                    this.inUse.add(loaderEntry);
                    // The entry stays marked only while its factory builds. If the build throws,
                    // the catch clears the whole set so stale marks cannot block later lookups.
                    arrayList.add(loaderEntry.factory.build(this));
                    this.inUse.remove(loaderEntry);
                }
            }
            if (arrayList.size() > 1) {
                ArrayListPool arrayListPool = this.listPool;
                ActivityBinding binding = this.arrayPool;
                arrayListPool.getClass();
                // Two or more matches are wrapped into one loader built with kind 2, the matched
                // list and the array pool.
                modelLoader = new BottomSheetAction(2, arrayList, binding);
            } else if (arrayList.size() == 1) {
                modelLoader = (ModelLoader) arrayList.get(0);
            } else if (skipped) {
                // Reached during a nested lookup when the only candidates are entries still being
                // built.
                modelLoader = emptyLoader;
            } else {
                // Reached when no entry matches at all, and the message names both classes.
                throw new com.bumptech.glide.g_2("Failed to find any ModelLoaders for model: " + modelClass + " and data: " + dataClass);
            }
        } catch (Throwable th) {
            this.inUse.clear();
            throw th;
        }
        return modelLoader;
    }

    public final synchronized ArrayList getModelLoaders(Class modelClass) {
        ArrayList arrayList;
        arrayList = new ArrayList();
        try {
            for (LoaderEntry loaderEntry : (ArrayList<LoaderEntry>) this.entries) {
                // Returns every entry whose model class accepts the given class, whatever its data
                // class. In-use entries are skipped silently, and an empty result raises no error.
                if (!this.inUse.contains(loaderEntry) && loaderEntry.modelClass.isAssignableFrom(modelClass)) {
                    this.inUse.add(loaderEntry);
                    arrayList.add(loaderEntry.factory.build(this));
                    this.inUse.remove(loaderEntry);
                }
            }
        } catch (Throwable th) {
            this.inUse.clear();
            throw th;
        }
        return arrayList;
    }

    public final synchronized ArrayList getDataClasses(Class modelClass) {
        ArrayList arrayList;
        arrayList = new ArrayList();
        for (LoaderEntry loaderEntry : (ArrayList<LoaderEntry>) this.entries) {
            // Returns the distinct data classes in first-seen order; unlike the other lookups,
            // this one ignores inUse.
            if (!arrayList.contains(loaderEntry.dataClass) && loaderEntry.modelClass.isAssignableFrom(modelClass)) {
                arrayList.add(loaderEntry.dataClass);
            }
        }
        return arrayList;
    }
}
