/*
 * Bundles many separate roles in one class: Glide fetch callbacks forwarding to a SourceFetchJob,
 * a bitmap-drawable encoder, a class-path resource loader, a tag-ordered decoder registry,
 * reference-counted write locks with a small reuse pool, header building, view lookup, and a Room
 * work-tag query. What `first` and `second` hold depends on the constructor that built the
 * instance, and `tag` records which one. Each method casts those two fields to the types its role
 * expects, so a method called on an instance built for another role can fail at its casts. The
 * synchronized methods and releaseLock share this instance's monitor.
 */
package app.media

import android.database.Cursor
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.TextView

import app.databinding.SharedViewBinding
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl

import app.action.BottomSheetAction
import app.cache.WriteLock
import app.chain.ChainItem
import com.bumptech.glide.load.Options
import app.core.ResourceEncoder
import app.db.RoomQuery
import com.bumptech.glide.load.resource.DefaultOnHeaderDecodedListener
import app.emoji.EmojiFactory
import app.emoji.EmojiWatcher
import com.bumptech.glide.load.engine.Resource
import app.engine.SourceFetchJob
import app.list.BackingList
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import app.recycle.ListPool
import app.reflect.ClassNames
import app.registry.DecoderEntry
import app.resource.ArrayListPool
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder
import app.resource.BitmapHolder
import app.result.ActionResult
import app.rpc.CallStatus
import app.template.EmptyModelLoader
import app.template.SourceLoader
import app.text.Constants
import app.text.Quotes
import app.ui.ScreenBinding
import app.util.Checks

import com.bumptech.glide.load.data.DataFetcher
import com.google.common.base.Preconditions
import com.soltetix.messenger.emoji.EmojiTextView

import ezvcard.io.html.HCardPage

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.net.JarURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.ArrayDeque
import java.util.Locale
import java.util.regex.Matcher

class MediaLoader : DataFetcher.DataCallback<Any?>, ResourceEncoder, SourceLoader {

    /**
     * Chosen by the constructor and fixed after it; toString reads it to pick the resource-loader
     * form for value 10.
     */
    @JvmField
    val tag: Int

    /**
     * Role-dependent slot: a class, LoadData, pool, tag list, lock map, binding, database, action,
     * status, editor or matcher, depending on the constructor.
     */
    @JvmField
    var first: Any? = null

    /**
     * Role-dependent partner of first, often the object that first's data is handed to or stored
     * in.
     */
    @JvmField
    var second: Any? = null

    /** The lock screens' names for the two views: the keypad or page-dot list and the pager. */
    val primary: Any? get() = first
    val secondary: Any? get() = second
    val pager: Any? get() = second

    /**
     * Builds the lookup name by plain concatenation of the stored base path and the requested
     * path, then resolves it against the stored class; the URL is wrapped so openReader,
     * getLastModified and closeResource can reuse it.
     */
    @Throws(IOException::class)
    override fun findResource(path: String): Any? {
        val sb = StringBuilder()
        val basePath = this.second as String
        val resource = sb.append(basePath).append(path).toString()
        var absolutePathStartingWithSlash = true
        // Only a root base path gets the colon scan. For example, path "a:b/c" gives "/a:b/c", the
        // scan starts at index 1, meets ':' at index 2 and returns null, while "x/y:z" stops at
        // the '/' and is looked up.
        if (basePath == "/") {
            val length = resource.length
            var index = 0
            if (length > 0 && resource[0] == '/') {
                index = 1
            }
            // a ':' before the first '/' skips the lookup
            while (index < length) {
                val char = resource[index]
                if (char == '/') break
                if (char == ':') {
                    absolutePathStartingWithSlash = false
                    break
                }
                index += 1
            }
        }
        var urlObject: URL? = null
        if (absolutePathStartingWithSlash) {
            urlObject = (this.first as Class<*>).getResource(resource)
        }
        // A missing class-path resource yields null rather than an exception.
        if (urlObject == null) {
            return null
        }
        return EmptyModelLoader(urlObject)
    }

    @Throws(IOException::class)
    override fun openReader(fetcher: Any?, encoder: String): Reader {
        val e = fetcher as EmptyModelLoader
        val stream = e.inputStream
        if (stream != null) {
            try {
                stream.close()
            } catch (ignored: IOException) {
                // a failed close does not stop the reopening
            }
            e.connection = e.url.openConnection()
        }
        val inputStream: InputStream = e.connection.getInputStream()
        // Stored on the wrapper so closeResource can close this stream later.
        e.inputStream = inputStream
        return InputStreamReader(inputStream, encoder)
    }

    override fun onLoadFailed(e: Exception) {
        // The job and LoadData are compared by identity, so a failure reported by a load the job
        // has already moved past is ignored.
        val f = this.second as SourceFetchJob
        val b = this.first as ModelLoader.LoadData<*>
        if (f.loadingData != null && f.loadingData === b) {
            f.callback.onFetchFailed(f.originalKey, e, b.fetcher, b.fetcher.dataSource)
        }
    }

    override fun getEncodeStrategy(strategy: Options): Int {
        return 2
    }

    override fun encode(emojiManager: Any?, sourceFile: File, loadControl: Options): Boolean {
        // Only the bitmap inside a BitmapDrawable is encoded; it is wrapped with the pool from
        // first so BitmapEncoder receives a resource it can handle.
        val input = ((emojiManager as Resource<*>).get() as BitmapDrawable).bitmap
        val p1 = this.first as BitmapPool
        val v = BitmapHolder(p1, input)
        return (this.second as BitmapEncoder).encode(v, sourceFile, loadControl)
    }

    /**
     * Jar entries take their time from the containing jar, and other connections fall back to the
     * file's own time when the header gives none. Failures surface as -1.
     */
    override fun getLastModified(fetcher: Any?): Long {
        val e = fetcher as EmptyModelLoader
        val conn = e.connection
        if (conn is JarURLConnection) {
            val url = conn.jarFileURL
            // A local jar is read straight from the file system without opening a connection.
            return if (url.protocol == "file")
                File(url.file).lastModified()
            else {
                var urlConnection: URLConnection? = null
                try {
                    urlConnection = url.openConnection()
                    urlConnection.lastModified
                } catch (e: IOException) {
                    -1L
                } finally {
                    // The connection was opened only to read its header, so its stream is closed
                    // here; a close failure is swallowed.
                    if (urlConnection != null) {
                        try {
                            urlConnection.inputStream.close()
                        } catch (e: IOException) {
                            // a failed close does not change the result
                        }
                    }
                }
            }
        } else {
            var result = e.connection.lastModified
            // A connection reports -1 when it has no modification time, and for file URLs the
            // file's own timestamp replaces it.
            if (result == -1L) {
                val inputUrl = e.url
                if (inputUrl.protocol == "file") result =
                    File(inputUrl.file).lastModified()
            }
            return result
        }
    }

    /**
     * Like onLoadFailed, this acts only while the job is still waiting on this exact LoadData.
     */
    override fun onDataReady(data: Any?) {
        val d = this.second as SourceFetchJob
        val e = this.first as ModelLoader.LoadData<*>
        if (d.loadingData != null && d.loadingData === e) {
            val strategy = d.helper.diskCacheStrategy
            // Cacheable non-null data is parked on the job and the job is rescheduled so it is
            // written to the data cache first; null or uncacheable data goes straight to
            // onFetchReady with the source key and the original key.
            if (data != null && strategy.isDataCacheable(e.fetcher.dataSource)) {
                d.dataToCache = data
                d.callback.reschedule(2)
            } else {
                d.callback.onFetchReady(e.sourceKey, data, e.fetcher, e.fetcher.dataSource, d.originalKey)
            }
        }
    }

    @Throws(IOException::class)
    override fun closeResource(fetcher: Any?) {
        // When no stream was ever opened, the elvis branch opens and closes the connection's
        // stream instead.
        val e = fetcher as EmptyModelLoader
        try {
            e.inputStream?.close()
                ?: e.connection.inputStream.close()
            return
        } finally {
            e.inputStream = null
            e.connection = null
        }
    }

    companion object {
        @Throws(IOException::class)
        @JvmStatic
        fun decodeAnimatedImage(
            source: ImageDecoder.Source,
            width: Int,
            height: Int,
            options: Options
        ): ArrayListPool {
            // The listener carries the requested width, height and options into the decoder's
            // header callback.
            val size = DefaultOnHeaderDecodedListener(width, height, options)
            val decoded = ImageDecoder.decodeDrawable(source, size)
            // Any other drawable type becomes an IOException, so callers only get animated
            // results.
            if (decoded is AnimatedImageDrawable) {
                return ArrayListPool(decoded, 2)
            }
            throw IOException("Received unexpected drawable type for animated image, failing: $decoded")
        }
    }

    fun getHeaderList(): List<*> {
        // Created on first call and cached in second, so later calls return the same list bound to
        // this instance.
        if (this.second == null) {
            this.second = BackingList(this)
        }
        return this.second as BackingList
    }

    @Synchronized
    fun getOrAddList(queryTag: String): MutableList<DecoderEntry> {
        // first keeps each tag once in first-seen order; findMatchingEntries walks tags in that
        // order.
        val queryFrequency = this.first as ArrayList<String>
        val indexOfExcludeCGSLoad = queryFrequency.indexOf(queryTag)
        if (indexOfExcludeCGSLoad < 0) {
            queryFrequency.add(queryTag)
        }
        val map = this.second as HashMap<String, MutableList<DecoderEntry>>
        // Returns the stored list for the tag, or creates, stores and returns an empty one, so
        // callers can add entries to the result directly.
        return map[queryTag]
            ?: ArrayList<DecoderEntry>()
                .also { map[queryTag] = it }
    }

    fun getRecyclerView(): RecyclerView {
        // A present ScreenBinding with a recycler view wins; otherwise the shared binding supplies
        // the view.
        val returnRecycleView = this.first as ScreenBinding?
        if (returnRecycleView != null) {
            val cacheView = returnRecycleView.recyclerView
            if (cacheView != null) {
                return cacheView
            }
        }
        val viewBinding = this.second as SharedViewBinding
        return viewBinding.d as RecyclerView
    }

    @Synchronized
    fun findMatchingEntries(requestedClass: Class<*>, registryClass: Class<*>): ArrayList<Class<*>?> {
        // Collects resource classes whose entries accept the requested data type and produce a
        // subtype of registryClass. For example, a FileInputStream request matches an entry whose
        // data class is InputStream.
        val result = ArrayList<Class<*>?>()
        val queryFrequency = this.first as ArrayList<String>
        for (tag in queryFrequency) {
            val entries =
                (this.second as HashMap<String, List<DecoderEntry>?>)[tag]
            // Tags listed in first without a map entry are skipped.
            if (entries == null) continue
            for (entry in entries) {
                if (
                    entry.dataClass.isAssignableFrom(requestedClass)
                    && registryClass.isAssignableFrom(entry.resourceClass
                    )
                ) {
                    // The contains check keeps each resource class once, in first-found order.
                    if (!result.contains(entry.resourceClass))
                        result.add(entry.resourceClass)
                }
            }
        }
        return result
    }

    fun getSurfaceView(): SurfaceView {
        val returnRecycleView = this.first as ScreenBinding?
        if (returnRecycleView != null) {
            val cacheView = returnRecycleView.surfaceView as SurfaceView?
            if (cacheView != null) {
                return cacheView
            }
        }
        val viewBinding = this.second as SharedViewBinding
        return viewBinding.f as SurfaceView
    }

    fun getTagsForWorkSpec(workSpecId: String): ArrayList<String?> {
        // DISTINCT keeps each tag once even if it was stored more than once for the work spec.
        val statement =
            RoomQuery.acquire(1, "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?")
        statement.bindString(1, workSpecId)
        val database: WorkDatabase = this.first as WorkDatabase_Impl
        database.b()
        val cursor: Cursor = database.m(statement)
        var arrayList: ArrayList<String?>
        try {
            // Sized from the row count; each row contributes its first column.
            arrayList = ArrayList(cursor.count)
            while (cursor.moveToNext()) {
                arrayList.add(cursor.getString(0))
            }
            return arrayList
        } finally {
            cursor.close()
            statement.release()
        }
    }

    fun getPasswordView(): TextView {
        // Same lookup order as getRecyclerView: the screen's emoji text view first, the shared
        // binding's editor otherwise.
        val returnRecycleView = this.first as ScreenBinding?
        if (returnRecycleView != null) {
            val passW = returnRecycleView.emojiTextView as EmojiTextView?
            if (passW != null) {
                return passW
            }
        }
        val viewBinding = this.second as SharedViewBinding
        return viewBinding.g as EditText
    }

    fun getTitleView(): TextView {
        // Same fallback order as the other view getters, applied to the title.
        val returnRecycleView = this.first as ScreenBinding?
        if (returnRecycleView != null) {
            val title = returnRecycleView.titleView as TextView?
            if (title != null) {
                return title
            }
        }
        val viewBinding = this.second as SharedViewBinding
        return viewBinding.i as TextView
    }

    fun obtainResult(action: BottomSheetAction): Any? {
        return this.second as ActionResult?
    }

    fun fillAndResolve(
        resource: Float,
        barrier: Float,
        id: Any?,
        target: Any?,
        variance: Float,
        mass: Float,
        w: Float
    ): Any? {
        // The same action object is overwritten on every call, so values from an earlier call
        // never survive.
        val action = this.first as BottomSheetAction
        action.resource = resource
        action.barrier = barrier
        action.id = id
        action.target = target
        action.variance = variance
        action.mass = mass
        action.w = w
        return obtainResult(action)
    }

    fun addHeader(name: String, value: String?) {
        val headersBuilder: HeadersBuilder = this.second as HeadersBuilder
        // Names must be non-empty and contain only characters 0x20 to 0x7e. A tab at index 3, for
        // example, is reported as "Unexpected char 0x09 at 3".
        if (name.isEmpty()) {
            throw IllegalArgumentException("name is empty")
        }
        var i = 0
        val length = name.length
        while (i < length) {
            val c = name[i]
            if (c <= '\u001f' || c >= '\u007f') {
                throw IllegalArgumentException(
                    String.format(
                        Locale.US,
                        "Unexpected char %#04x at %d in header name: %s", c.code, i, name
                    )
                )
            }
            i++
        }
        // Values get the same character check, but unlike names they may be empty.
        if (value == null) {
            throw IllegalArgumentException("value == null")
        }
        i = 0
        val length2 = value.length
        while (i < length2) {
            val v = value[i]
            if (v <= '\u001f' || v >= '\u007f') {
                throw IllegalArgumentException(
                    String.format(
                        Locale.US,
                        "Unexpected char %#04x at %d in header value: %s", v.code, i, value
                    )
                )
            }
            i++
        }
        // The list alternates name and value, so pairs sit at even indexes.
        val namesAndValues = headersBuilder.namesAndValues
        var index = 0
        while (index < namesAndValues.size) {
            if (name.equals(namesAndValues[index] as String?, ignoreCase = true)) {
                namesAndValues.removeAt(index) // name
                namesAndValues.removeAt(index) // value
                // Two removals at the same index drop the whole pair, and stepping back by 2
                // before the +2 rechecks the pair that moved into this slot. For example,
                // ["Accept","a","X-Id","1"] with addHeader("accept","b") ends as
                // ["X-Id","1","accept","b"].
                index -= 2
            }
            index += 2
        }
        namesAndValues.add(name)
        // Any earlier pair with this name, in any letter case, has been removed, so the new pair
        // is the only one. Trimming strips leading and trailing spaces; control characters were
        // already rejected.
        namesAndValues.add(value.trim { it <= ' ' })
    }

    override fun toString(): String {
        when (tag) {
            // Only instances built for resource lookup get a descriptive form; the note marks a
            // base path that is resolved relative to the class's package.
            10 -> {
                val builder = StringBuilder().append(ClassNames.shortName(this)).append("(")
                val resourceClass = this.first as Class<*>?
                val builder1 = builder.append(
                    if (resourceClass != null) "resourceLoaderClass=" + resourceClass.name
                    else "classLoader=" + Quotes.quote(null)
                ).append(", basePackagePath=")
                val basePath = this.second as String
                return builder1.append(Quotes.quote(basePath))
                    .append(if (resourceClass != null && !basePath.startsWith("/")) " /* relatively to resourceLoaderClass pkg */" else "")
                    .append(")").toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Decrements the holder count for the key under this instance's monitor; when it reaches zero,
     * the lock is removed from the map and offered back to the pool.
     */
    fun releaseLock(safeKey: String) {
        val lockMap = this.first as HashMap<String?, WriteLock>
        var lock: WriteLock
        synchronized(this) {
            val found = lockMap.get(safeKey)
            Checks.checkNotNull(found, "Argument must not be null")
            lock = found as WriteLock
            val interestedThreads: Int = lock.interestedThreads
            // A count below 1 means the key has no holders, so the release is refused.
            if (interestedThreads < 1) {
                throw IllegalStateException(
                    "Cannot release a lock that is not held, safeKey: $safeKey, interestedThreads: ${lock.interestedThreads}"
                )
            }
            lock.interestedThreads = interestedThreads - 1
            if (lock.interestedThreads == 0) {
                val removed: WriteLock? = lockMap.remove(safeKey)
                // Guards the map invariant that the entry for a key is the lock whose count just
                // reached zero.
                if (removed != lock) {
                    throw IllegalStateException(
                        "Removed the wrong lock, expected to remove: $lock, but actually removed: $removed, safeKey: $safeKey"
                    )
                }
                val pool = this.second as ListPool
                synchronized(pool.queue as ArrayDeque<*>) {
                    // The pool keeps at most ten idle locks and is guarded by its queue's own
                    // monitor; any extra locks are simply dropped.
                    if ((pool.queue as ArrayDeque<*>).size < 10) {
                        (pool.queue as ArrayDeque<WriteLock?>).offer(removed)
                    }
                }
            }
        }

        // Unlocking happens after the bookkeeping and outside the monitor.
        lock.lock.unlock()
    }

    /**
     * Arguments arrive as second before first, the reverse of the field order.
     */
    constructor(tag: Int, second: Any?, first: Any?) {
        this.tag = tag
        this.second = second
        this.first = first
    }

    /**
     * Leaves first and second null, so only methods that tolerate null slots, such as
     * getHeaderList, suit this form.
     */
    constructor(tag: Int, flag: Boolean) {
        this.tag = tag
    }

    /**
     * flag becomes tag and the two views fill the slots.
     */
    constructor(layout: ConstraintLayout?, view: View?, view2: View?, flag: Int) {
        this.tag = flag
        this.first = view
        this.second = view2
    }

    constructor(first: Any?, tag: Int, second: Any?, flag: Boolean) {
        this.tag = tag
        this.first = first
        this.second = second
    }

    constructor(associatedTriplets: Int) {
        this.tag = associatedTriplets
        when (associatedTriplets) {
            // An ordered tag list and a tag-to-entries map, the shapes getOrAddList and
            // findMatchingEntries cast to.
            9 -> {
                this.first = ArrayList<Any?>()
                this.second = HashMap<Any?, Any?>()
            }
            10 -> {
                val value = Constants.VALUE
                this.first = HCardPage::class.java
                val path = "".replace('\\', '/')
                // A non-empty base path gets a trailing slash so findResource can append relative
                // paths directly.
                this.second = if (path.length > 0 && !path.endsWith("/")) path + "/" else path
            }
            17 -> {
                this.first = BottomSheetAction()
                this.second = null
            }
            else -> {
                // A key-to-lock map and a lock pool, the shapes releaseLock casts to.
                this.first = HashMap<Any?, Any?>()
                this.second = ListPool(1)
            }
        }
    }

    constructor(database: WorkDatabase_Impl) {
        this.tag = 0
        // Holds the database that getTagsForWorkSpec queries.
        this.first = database
        this.second = EntityAdapter(database, 6)
        SharedStatement(database, 20)
    }

    constructor(result: ActionResult?) {
        this.tag = 17
        // Pairs a fresh action with the result that fillAndResolve returns.
        this.first = BottomSheetAction()
        this.second = result
    }

    constructor(status: CallStatus?, trailers: Any?) {
        this.tag = 13
        // Guava's check throws NullPointerException with the message "status" for a null status.
        this.first = Preconditions.checkNotNull(status, "status")
        this.second = trailers
    }

    constructor(editText: EditText) {
        this.tag = 12
        this.first = editText
        val watcher = EmojiWatcher(editText)
        this.second = watcher
        // The watcher is attached before the editable factory is swapped in.
        editText.addTextChangedListener(watcher)
        // Double-checked creation under the shared lock builds only one factory across all
        // editors.
        if (EmojiFactory.instance == null) {
            val lock: Any = EmojiFactory.LOCK
            synchronized(lock) {
                if (EmojiFactory.instance == null) {
                    val factory = EmojiFactory()
                    try {
                        // The class is looked up without running its initializer.
                        EmojiFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher", false,
                            EmojiFactory::class.java.classLoader
                        )
                    } catch (e: Throwable) {
                        // the watcher class stays unset
                    }
                    EmojiFactory.instance = factory
                }
            }
        }
        editText.setEditableFactory(EmojiFactory.instance)
    }

    constructor(input: String, matcher: Matcher?) {
        this.tag = 16
        // The matcher is kept as given and may be null.
        this.first = matcher
    }

    constructor(item: ChainItem?) {
        this.tag = 19
        // The item, even if null, is the only element of second, while first starts empty.
        this.first = ArrayList<Any?>()
        val list = ArrayList<Any?>()
        this.second = list
        list.add(item)
    }
}
