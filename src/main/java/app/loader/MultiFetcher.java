/*
 * Tries a list of fetchers in order until one yields data. loadData starts the fetcher at
 * currentIndex with this object as its callback. A null result or a failure moves to the next
 * fetcher. When the last one fails, the caller gets one GlideException holding every collected
 * exception. The exception list is taken from the pool on the first loadData and returned in
 * cleanup. cancel sets a flag and cancels every fetcher.
 */
package app.loader;

import androidx.core.util.Pools;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.DataFetcher.DataCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MultiFetcher implements DataFetcher, DataCallback {
    public DataCallback callback;
    public int currentIndex;
    public List exceptions;
    public final ArrayList fetchers;
    public boolean isCancelled;
    public final Pools.Pool pool;
    public Priority priority;

    /**
     * The list must not be empty, since getDataClass and getDataSource read element 0.
     */
    public MultiFetcher(ArrayList arrayList, Pools.Pool activityBinding) {
        this.pool = activityBinding;
        if (!arrayList.isEmpty()) {
            this.fetchers = arrayList;
            this.currentIndex = 0;
            return;
        }
        throw new IllegalArgumentException("Must not be empty.");
    }

    @Override
    public final Class getDataClass() {
        // Taken from the first fetcher only, whichever fetcher ends up supplying the data.
        return ((DataFetcher) this.fetchers.get(0)).getDataClass();
    }

    @Override
    public final void cleanup() {
        List list = this.exceptions;
        if (list != null) {
            this.pool.release(list);
        }
        this.exceptions = null;
        Iterator it = this.fetchers.iterator();
        while (it.hasNext()) {
            ((DataFetcher) it.next()).cleanup();
        }
    }

    @Override
    public final void onLoadFailed(Exception exc) {
        List list = this.exceptions;
        // exceptions is non-null only between the first loadData and cleanup; a failure outside
        // that window throws here.
        Preconditions.checkNotNull(list, "Argument must not be null");
        list.add(exc);
        startNextFetcher();
    }

    @Override
    public final void cancel() {
        this.isCancelled = true;
        Iterator it = this.fetchers.iterator();
        while (it.hasNext()) {
            ((DataFetcher) it.next()).cancel();
        }
    }

    @Override
    public final DataSource getDataSource() {
        return ((DataFetcher) this.fetchers.get(0)).getDataSource();
    }

    @Override // com.bumptech.glide.load.data.DataFetcher
    public final void loadData(Priority priority, DataCallback dataCallback) {
        this.priority = priority;
        this.callback = dataCallback;
        // The first call takes a list from the pool, and cleanup returns it.
        if (this.exceptions == null) {
            this.exceptions = (List) this.pool.acquire();
        }
        ((DataFetcher) this.fetchers.get(this.currentIndex)).loadData(priority, this);
        // Checked after the fetcher has started, so a cancel that arrived meanwhile also reaches
        // the fetcher that was just started.
        if (this.isCancelled) {
            cancel();
        }
    }

    public final void startNextFetcher() {
        if (this.isCancelled) {
            return;
        }
        // With three fetchers, a failure at index 0 moves to 1, then to 2; a failure at index 2
        // reports all three exceptions.
        if (this.currentIndex < this.fetchers.size() - 1) {
            this.currentIndex++;
            loadData(this.priority, this.callback);
        } else {
            Preconditions.checkNotEmpty(this.exceptions);
            // Copies the list, because the pooled list is released back to the pool in cleanup.
            this.callback.onLoadFailed(new GlideException("Fetch failed", new ArrayList(this.exceptions)));
        }
    }

    @Override // com.bumptech.glide.load.data.DataFetcher.DataCallback
    public final void onDataReady(Object obj) {
        // A null result counts as a miss and moves on, not as success.
        if (obj != null) {
            this.callback.onDataReady(obj);
        } else {
            startNextFetcher();
        }
    }
}
