/*
 * Holds what one load needs: a source key, a list of alternate keys and the fetcher that produces
 * the data. The constructor rejects a null key or fetcher through Preconditions.checkNotNull.
 */
package app.loader;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.data.DataFetcher;

import java.util.Collections;
import java.util.List;

public final class LoadData {
    public final List alternateKeys;
    public final DataFetcher fetcher;
    public final Key sourceKey;

    public LoadData(Key key, DataFetcher fetcher) {
        // Alternate keys are always the shared immutable empty list, so adding to it throws
        // UnsupportedOperationException.
        List list = Collections.EMPTY_LIST;
        Preconditions.checkNotNull(key, "Argument must not be null");
        this.sourceKey = key;
        Preconditions.checkNotNull(list, "Argument must not be null");
        this.alternateKeys = list;
        Preconditions.checkNotNull(fetcher, "Argument must not be null");
        this.fetcher = fetcher;
    }
}
