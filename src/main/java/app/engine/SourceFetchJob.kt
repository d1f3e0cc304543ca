package app.engine

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * A load from the source: the load it waits on, data kept for the disk cache, and the callback
 * that hears of fetched or failed data.
 */
class SourceFetchJob(val helper: Helper, val callback: Callback, val originalKey: Key?) {
    var loadingData: Any? = null
    var dataToCache: Any? = null

    class Helper(val diskCacheStrategy: DiskCacheStrategy)

    interface Callback {
        fun onFetchFailed(key: Key?, e: Exception, fetcher: DataFetcher<*>, dataSource: DataSource)
        fun reschedule(reason: Int)
        fun onFetchReady(sourceKey: Key, data: Any?, fetcher: DataFetcher<*>, dataSource: DataSource, attemptedKey: Key?)
    }
}
