package app.loader;

import app.base.Preconditions2;
import app.core.Key;

import com.bumptech.glide.load.data.DataFetcher;

import java.util.Collections;
import java.util.List;

public final class LoadData {
    public final List alternateKeys;
    public final DataFetcher fetcher;
    public final Key sourceKey;

    /**
     * Alternate keys are always the shared empty list. A null key or fetcher makes construction
     * throw.
     */
    public LoadData(Key key, DataFetcher fetcher) {
        List list = Collections.EMPTY_LIST;
        Preconditions2.checkNotNull(key, "Argument must not be null");
        this.sourceKey = key;
        Preconditions2.checkNotNull(list, "Argument must not be null");
        this.alternateKeys = list;
        Preconditions2.checkNotNull(fetcher, "Argument must not be null");
        this.fetcher = fetcher;
    }
}
