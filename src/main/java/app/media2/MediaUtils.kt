/*
 * Gathers unrelated static helpers in the companion of an abstract class whose subclasses only add
 * createMediaSource. The helpers cover saturating demand counters on an AtomicLong, small list and
 * set builders, locating the ZIP end-of-central-directory record, building a Glide registry,
 * cached reflective lookups on android.location.Location, parsing ffprobe JSON into stream
 * records, chat-head overlay handling, and querying the messages provider to schedule a resend.
 * getAndAddSaturated and decrementRequested share one convention: Long.MAX_VALUE in the counter
 * means unbounded and is never changed. The only shared mutable state is the four cached
 * reflection values, each filled on first use by its getter.
 */
package app.media2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import app.actions.BaseActivity
import app.builders.BuiltCollection
import app.media.MultiTypeHolder
import app.db.message.Message2
import app.dialogs.DialogClickListener
import app.ffprobe.StreamInformation
import app.lists.ListHolder
import app.media2.GlideComponent as MessageHelper
import app.source.MediaSource
import app.zip.CentralDirectory
import com.arthenica.mobileffmpeg.Config
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.bubble.ChatHeadService
import com.soltetix.messenger.db.Provider
import java.io.File
import java.io.InputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.reflect.Field
import java.net.URL
import java.nio.ByteBuffer
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipException
import org.json.JSONException
import org.json.JSONObject

abstract class MediaUtils {
    companion object {
        /**
         * Throws unless 0 <= offset <= size and byteCount fits in the remaining size - offset
         * bytes. OR-ing offset with byteCount gives a negative result if either one has its sign
         * bit set, so one test catches both. Comparing size - offset rather than offset +
         * byteCount cannot overflow. Example: size=10, offset=4, byteCount=7 gives 10-4=6, which
         * is less than 7, so it throws.
         */
        fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
            if ((offset or byteCount) < 0L || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
            }
        }

        /**
         * For non-negative inputs an overflowing sum wraps to a negative value, and that case is
         * clamped to Long.MAX_VALUE. Example: Long.MAX_VALUE + 1 wraps negative and returns
         * Long.MAX_VALUE.
         */
        fun saturatedAdd(a: Long, b: Long): Long {
            val result = a + b
            if (result < 0) return Long.MAX_VALUE
            return result
        }

        /**
         * Lock-free compare-and-set loop that adds n to the counter and returns the value seen
         * before the add. It retries whenever another thread changed the counter between get and
         * compareAndSet. Once the counter reaches Long.MAX_VALUE it stays there and is returned
         * unchanged. Example: counter 5, n=3 stores 8 and returns 5.
         */
        fun getAndAddSaturated(alreadyRequested: AtomicLong, n: Long): Long {
            while (true) {
                val requested = alreadyRequested.get()
                if (requested == Long.MAX_VALUE) {
                    return requested
                }
                val updatedRequested = saturatedAdd(requested, n)
                if (alreadyRequested.compareAndSet(requested, updatedRequested)) {
                    return requested
                }
            }
        }

        /**
         * A null list is replaced by a new empty one, so callers must keep the returned list. obj
         * is added only if contains (equals-based) finds no match, so duplicates and a second null
         * are skipped.
         */
        fun addUnique(obj: Any?, arrayList: ArrayList<Any?>?): ArrayList<Any?> =
            (arrayList ?: ArrayList()).also { if (!it.contains(obj)) it.add(obj) }

        /**
         * Returns null both for a null input and when the removal leaves the list empty, so
         * callers can drop an empty list. remove deletes only the first equal element.
         */
        fun removeFromList(obj: Any?, arrayList: ArrayList<Any?>?): ArrayList<Any?>? =
            arrayList?.run {
                remove(obj)
                if (isEmpty()) null else arrayList
            }

        /**
         * Builds a fresh com.bumptech.glide.h_2 from the initial components and fills it with
         * Glide header parsers, decoders, encoders, loader factories and transcoders for Bitmap,
         * BitmapDrawable, GifDrawable, Drawable, File, byte and URI sources. The string passed
         * first to glideRegistry.d is a bucket label ("Bitmap", "BitmapDrawable", "Animation",
         * "legacy_append"). Registration order within a bucket and source type follows the call
         * order here, so reordering calls can change which component is tried first.
         */
        fun registerGlideComponents(
            initialComponents: com.bumptech.glide.b_2,
            manifestModules: ArrayList<*>
        ): com.bumptech.glide.h_2 {
            val bitMapPool = initialComponents.a
            val arrayPool = initialComponents.d
            val context = initialComponents.c.applicationContext
            val glide = initialComponents.c
            val glideRegistry = com.bumptech.glide.h_2()

            val headerParser = com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser()
            // The header-parser list on glideRegistry.g is appended under that object's lock. The
            // default parser is always added first, and the Exif parser follows it only on API 27
            // and higher.
            synchronized(glideRegistry.g) {
                glideRegistry.g.items.add(headerParser)
            }

            if (Build.VERSION.SDK_INT >= 27) {
                val api27HeaderParser = com.bumptech.glide.load.resource.bitmap.ExifInterfaceImageHeaderParser()
                synchronized(glideRegistry.g) {
                    glideRegistry.g.items.add(api27HeaderParser)
                }
            }
            val r = context.resources
            val f = glideRegistry.e()
            val byteBufferGifDecoder = com.bumptech.glide.load.resource.gif.ByteBufferGifDecoder(context, f, bitMapPool, arrayPool)
            val byteBufferBitmapDecoder = app.bitmap.PooledBitmapDecoder(bitMapPool, MessageHelper(29))
            val downsamplers = com.bumptech.glide.load.resource.bitmap.Downsampler(glideRegistry.e(), r.displayMetrics, bitMapPool, arrayPool)
            val byteBufferBitmap: com.bumptech.glide.load.ResourceDecoder<*, *>
            val streamBitmap: com.bumptech.glide.load.ResourceDecoder<*, *>
            // Below API 28, or when glide.h has no entry keyed by com.bumptech.glide.c_2, both
            // ByteBuffer and InputStream bitmaps go through the shared Downsampler. Otherwise
            // PlatformBitmapDecoder with modes 0 and 1 is used. The two chosen decoders are reused
            // for the BitmapDrawable wrappers further down, so this branch sets both outputs.
            if (Build.VERSION.SDK_INT < 28 || !(glide.h.value as Map<*, *>).containsKey(com.bumptech.glide.c_2::class.java)
            ) {
                byteBufferBitmap = app.bitmap.SamplerBitmapDecoder(downsamplers, 0)
                streamBitmap = app.bitmap.DecoderAdapter(2, downsamplers, arrayPool)
            } else {
                byteBufferBitmap = app.bitmap.PlatformBitmapDecoder(0)
                streamBitmap = app.bitmap.PlatformBitmapDecoder(1)
            }
            // Drawable decoders built from AnimationDecoder are added only on API 28 and higher,
            // in InputStream (mode 1) and ByteBuffer (mode 0) forms, each with its own
            // CompoundHolder.
            if (Build.VERSION.SDK_INT >= 28) {
                val byteBufferAnimationDecoder = app.drawable.AnimationDecoder(
                    app.common.CompoundHolder(f, 6, arrayPool, false),
                    1
                )
                glideRegistry.d("Animation", InputStream::class.java, Drawable::class.java, byteBufferAnimationDecoder)
                glideRegistry.d("Animation", ByteBuffer::class.java, Drawable::class.java, app.drawable.AnimationDecoder(
                    app.common.CompoundHolder(f, 6, arrayPool, false),
                    0
                ))
            }
            val bitmapResourceDecoder = com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder(context)
            val bitmapDrawableEncoder = com.bumptech.glide.load.resource.bitmap.BitmapEncoder(arrayPool)
            val resourceEncoder = app.transcode.BitmapBytesTranscoder(2)
            val bitmapEncoder = app.encoding.AnimatedBytesTranscoder(1)
            val contentResolver = context.contentResolver
            glideRegistry.a(ByteBuffer::class.java, app.loader.TaggedLoaderFactory(5))
            glideRegistry.a(InputStream::class.java, app.holder.TaggedHolder(arrayPool, 7))
            glideRegistry.d("Bitmap", ByteBuffer::class.java, Bitmap::class.java, byteBufferBitmap)
            glideRegistry.d("Bitmap", InputStream::class.java, Bitmap::class.java, streamBitmap)
            // The ParcelFileDescriptor path through the Downsampler is skipped when
            // Build.FINGERPRINT is exactly "robolectric". The same check guards RewinderFactory(2)
            // below.
            if ("robolectric" != Build.FINGERPRINT) {
                glideRegistry.d("Bitmap", ParcelFileDescriptor::class.java, Bitmap::class.java, app.bitmap.SamplerBitmapDecoder(
                    downsamplers,
                    1
                ))
            }
            glideRegistry.d("Bitmap", AssetFileDescriptor::class.java, Bitmap::class.java, app.bitmap.PooledBitmapDecoder(
                bitMapPool,
                MessageHelper(26)
            ))
            // A second ParcelFileDescriptor-to-Bitmap decoder is registered, built from
            // PooledBitmapDecoder with MessageHelper(29). It is also the source for the
            // ParcelFileDescriptor BitmapDrawable wrapper.
            glideRegistry.d("Bitmap", ParcelFileDescriptor::class.java, Bitmap::class.java, byteBufferBitmapDecoder)
            glideRegistry.c(Bitmap::class.java, Bitmap::class.java, app.loader.TaggedLoaderFactory.PASS_THROUGH)
            glideRegistry.d("Bitmap", Bitmap::class.java, Bitmap::class.java, app.bitmap.IdentityDecoder(0))
            glideRegistry.b(Bitmap::class.java, bitmapDrawableEncoder)
            val r2 = r
            // Each BitmapDrawable decoder wraps the matching Bitmap decoder chosen above together
            // with the Resources, so BitmapDrawable decoding follows the same API-level choice.
            glideRegistry.d("BitmapDrawable", ByteBuffer::class.java, BitmapDrawable::class.java, app.bitmap.DecoderAdapter(
                r,
                byteBufferBitmap
            ))
            glideRegistry.d("BitmapDrawable", InputStream::class.java, BitmapDrawable::class.java, app.bitmap.DecoderAdapter(
                r,
                streamBitmap
            ))
            glideRegistry.d("BitmapDrawable", ParcelFileDescriptor::class.java, BitmapDrawable::class.java, app.bitmap.DecoderAdapter(
                r,
                byteBufferBitmapDecoder
            ))
            glideRegistry.b(BitmapDrawable::class.java, app.common.CompoundHolder(bitMapPool, 5, bitmapDrawableEncoder, false))
            // GIF decoding has two registrations. The stream decoder is built around the
            // ByteBuffer GIF decoder plus the array pool, and the ByteBuffer decoder is registered
            // directly after it.
            glideRegistry.d("Animation", InputStream::class.java, com.bumptech.glide.load.resource.gif.GifDrawable::class.java, com.bumptech.glide.load.resource.gif.StreamGifDecoder(
                f,
                byteBufferGifDecoder,
                arrayPool
            ))
            glideRegistry.d("Animation", ByteBuffer::class.java, com.bumptech.glide.load.resource.gif.GifDrawable::class.java, byteBufferGifDecoder)
            glideRegistry.b(com.bumptech.glide.load.resource.gif.GifDrawable::class.java, app.ui.media.AnimatedImageEncoder(1))
            glideRegistry.c(com.bumptech.glide.gifdecoder.GifDecoder::class.java, com.bumptech.glide.gifdecoder.GifDecoder::class.java, app.loader.TaggedLoaderFactory.PASS_THROUGH)
            glideRegistry.d("Bitmap", com.bumptech.glide.gifdecoder.GifDecoder::class.java, Bitmap::class.java, com.bumptech.glide.load.resource.gif.GifFrameResourceDecoder(bitMapPool))
            glideRegistry.d("legacy_append", Uri::class.java, Drawable::class.java, bitmapResourceDecoder)
            glideRegistry.d("legacy_append", Uri::class.java, Bitmap::class.java, app.bitmap.DecoderAdapter(
                1,
                bitmapResourceDecoder,
                bitMapPool
            ))
            // Rewinder factories are installed in order: RewinderFactory(0), then the Glide
            // InputStreamRewinder.Factory on the array pool, then RewinderFactory(2) when the
            // fingerprint check allows it.
            glideRegistry.h(app.rewind.RewinderFactory(0))
            glideRegistry.c(File::class.java, ByteBuffer::class.java, app.loader.TaggedLoaderFactory(6))
            glideRegistry.c(File::class.java, InputStream::class.java, app.loader.FileLoaderFactory(
                app.loader.TaggedLoaderFactory(9),
                2
            ))
            glideRegistry.d("legacy_append", File::class.java, File::class.java, app.bitmap.IdentityDecoder(2))
            glideRegistry.c(File::class.java, ParcelFileDescriptor::class.java, app.loader.FileLoaderFactory(
                app.loader.TaggedLoaderFactory(8),
                2
            ))
            glideRegistry.c(File::class.java, File::class.java, app.loader.TaggedLoaderFactory.PASS_THROUGH)
            glideRegistry.h(com.bumptech.glide.load.data.InputStreamRewinder.Factory(arrayPool))
            if ("robolectric" != Build.FINGERPRINT) {
                glideRegistry.h(app.rewind.RewinderFactory(2))
            }
            val applicationContext = context
            val resourceLoaderStreamFactory = app.resources.ContextStreamFactory(applicationContext, 1)
            val resourceLoaderFileDescriptorFactory = app.loader.ContextLoaderFactory(applicationContext, 0)
            val resourceLoaderUriFactory = app.loader.ContextUriLoaderFactory(applicationContext, 0)
            // Each resource-id factory is registered for both the primitive int class and the
            // boxed Integer class. A model may reach the registry as either Java class, and each
            // needs its own entry.
            val intValue = Int::class.javaPrimitiveType!!
            glideRegistry.c(intValue, InputStream::class.java, resourceLoaderStreamFactory)
            glideRegistry.c(Int::class.javaObjectType, InputStream::class.java, resourceLoaderStreamFactory)
            glideRegistry.c(intValue, AssetFileDescriptor::class.java, resourceLoaderFileDescriptorFactory)
            glideRegistry.c(Int::class.javaObjectType, AssetFileDescriptor::class.java, resourceLoaderFileDescriptorFactory)
            glideRegistry.c(intValue, Drawable::class.java, resourceLoaderUriFactory)
            glideRegistry.c(Int::class.javaObjectType, Drawable::class.java, resourceLoaderUriFactory)
            glideRegistry.c(Uri::class.java, InputStream::class.java, app.resources.ContextStreamFactory(applicationContext, 2))
            glideRegistry.c(Uri::class.java, AssetFileDescriptor::class.java, app.loader.ContextUriLoaderFactory(applicationContext, 1))
            val r3 = r
            val resourceUriLoaderFactory = app.factory.ResolverLoaderFactory(r, 6)
            val assetFileDescriptorEncoder = app.access.StreamLoaderFactory(r3, 4)
            val taggedHolder = app.holder.TaggedHolder(r3, 6)
            glideRegistry.c(Int::class.javaObjectType, Uri::class.java, resourceUriLoaderFactory)
            glideRegistry.c(intValue, Uri::class.java, resourceUriLoaderFactory)
            glideRegistry.c(Int::class.javaObjectType, AssetFileDescriptor::class.java, assetFileDescriptorEncoder)
            glideRegistry.c(intValue, AssetFileDescriptor::class.java, assetFileDescriptorEncoder)
            glideRegistry.c(Int::class.javaObjectType, InputStream::class.java, taggedHolder)
            glideRegistry.c(intValue, InputStream::class.java, taggedHolder)
            // Several String and Uri to InputStream factories follow one another, so the same
            // model type has more than one candidate loader.
            glideRegistry.c(String::class.java, InputStream::class.java, app.holder.TaggedHolder(4, 0.toByte()))
            glideRegistry.c(Uri::class.java, InputStream::class.java, app.holder.TaggedHolder(4, 0.toByte()))
            glideRegistry.c(String::class.java, InputStream::class.java, app.loader.TaggedLoaderFactory(13))
            glideRegistry.c(String::class.java, ParcelFileDescriptor::class.java, app.loader.TaggedLoaderFactory(12))
            glideRegistry.c(String::class.java, AssetFileDescriptor::class.java, app.loader.TaggedLoaderFactory(11))
            glideRegistry.c(Uri::class.java, InputStream::class.java, app.access.StreamLoaderFactory(applicationContext.assets, 3))
            glideRegistry.c(Uri::class.java, AssetFileDescriptor::class.java, app.access.DescriptorLoaderFactory(applicationContext.assets, 2))
            glideRegistry.c(Uri::class.java, InputStream::class.java, app.loader.ContextLoaderFactory(applicationContext, 1))
            glideRegistry.c(Uri::class.java, InputStream::class.java, app.loader.ContextUriLoaderFactory(applicationContext, 2))
            // MediaStore-typed Uri loaders for InputStream and ParcelFileDescriptor are added only
            // on API 29 and higher.
            if (Build.VERSION.SDK_INT >= 29) {
                glideRegistry.c(Uri::class.java, InputStream::class.java, app.mediastore.TypedUriLoaderFactory(applicationContext, InputStream::class.java))
                glideRegistry.c(Uri::class.java, ParcelFileDescriptor::class.java, app.mediastore.TypedUriLoaderFactory(applicationContext, ParcelFileDescriptor::class.java))
            }
            val contentResolver2 = contentResolver
            glideRegistry.c(Uri::class.java, InputStream::class.java, app.access.StreamLoaderFactory(contentResolver2, 5))
            glideRegistry.c(Uri::class.java, ParcelFileDescriptor::class.java, app.access.DescriptorLoaderFactory(contentResolver2, 4))
            glideRegistry.c(Uri::class.java, AssetFileDescriptor::class.java, app.factory.ResolverLoaderFactory(contentResolver2, 7))
            glideRegistry.c(Uri::class.java, InputStream::class.java, app.loader.TaggedLoaderFactory(14))
            glideRegistry.c(URL::class.java, InputStream::class.java, MessageHelper(22))
            glideRegistry.c(Uri::class.java, File::class.java, app.holder.TaggedHolder(context, 5))
            glideRegistry.c(com.bumptech.glide.load.model.GlideUrl::class.java, InputStream::class.java, app.holder.TaggedHolder(8, 0.toByte()))
            glideRegistry.c(ByteArray::class.java, ByteBuffer::class.java, app.loader.TaggedLoaderFactory(2))
            glideRegistry.c(ByteArray::class.java, InputStream::class.java, app.loader.TaggedLoaderFactory(4))
            glideRegistry.c(Uri::class.java, Uri::class.java, app.loader.TaggedLoaderFactory.PASS_THROUGH)
            glideRegistry.c(Drawable::class.java, Drawable::class.java, app.loader.TaggedLoaderFactory.PASS_THROUGH)
            glideRegistry.d("legacy_append", Drawable::class.java, Drawable::class.java, app.bitmap.IdentityDecoder(1))
            // Transcoders are registered with glideRegistry.i. The Drawable-to-bytes transcoder
            // combines the Bitmap byte transcoder and the animated byte transcoder built earlier.
            glideRegistry.i(Bitmap::class.java, BitmapDrawable::class.java, app.access.DescriptorLoaderFactory(r2, 6))
            glideRegistry.i(Bitmap::class.java, ByteArray::class.java, resourceEncoder)
            glideRegistry.i(Drawable::class.java, ByteArray::class.java, app.composite.DrawableBytesTranscoder(bitMapPool, 16, resourceEncoder, bitmapEncoder))
            glideRegistry.i(com.bumptech.glide.load.resource.gif.GifDrawable::class.java, ByteArray::class.java, bitmapEncoder)
            // Last, a legacy ByteBuffer-to-Bitmap decoder (PooledBitmapDecoder with
            // MessageHelper(27)) and its BitmapDrawable wrapper are appended to the legacy_append
            // bucket.
            val byteBufferBitmapLegacyDecoder = app.bitmap.PooledBitmapDecoder(bitMapPool, MessageHelper(27))
            glideRegistry.d("legacy_append", ByteBuffer::class.java, Bitmap::class.java, byteBufferBitmapLegacyDecoder)
            glideRegistry.d("legacy_append", ByteBuffer::class.java, BitmapDrawable::class.java, app.bitmap.DecoderAdapter(r2, byteBufferBitmapLegacyDecoder))
            // Any element in manifestModules ends the method with an exception: a null element
            // fails at the !! check and any other element throws ClassCastException. Only an empty
            // list reaches the return.
            for (obj in manifestModules) {
                // Supplied modules cannot be cast to the expected module type
                obj!!.javaClass
                throw ClassCastException()
            }
            return glideRegistry
        }

        /**
         * Compares byteCount bytes pairwise and returns at the first mismatch. It checks no
         * bounds, so callers must keep both ranges inside their arrays or array indexing throws. A
         * byteCount of 0 or less returns true.
         */
        fun rangeEquals(a: ByteArray, aOffset: Int, b: ByteArray, bOffset: Int, byteCount: Int): Boolean {
            for (i in 0 until byteCount) {
                if (a[i + aOffset] != b[i + bOffset]) {
                    return false
                }
            }
            return true
        }

        /**
         * Scans a ZIP file backwards for the end-of-central-directory record and returns the
         * central directory size and offset. 22 bytes is the smallest record, and 65536 + 22
         * bounds the search to a record carrying a maximal trailing comment. Example: a 100-byte
         * file gives a lower bound of 0 and starts the scan at offset 78. A file shorter than 22
         * bytes throws at once.
         */
        @Throws(IOException::class)
        fun findEndOfCentralDirectory(raf: RandomAccessFile): CentralDirectory {
            val length = raf.length()
            val singleSegmentSize: Long = (65536 + 22).toLong()
            val maxScanOffset = if (length - 22 < 0) {
                throw ZipException("File too short to be a zip file: " + raf.length())
            } else {
                val longMax = length - singleSegmentSize
                if (longMax < 0L) {
                    0L
                } else longMax
            } // Lowest offset searched for the EOCD record
            // RandomAccessFile.readInt reads big-endian, so the signature constant is
            // byte-reversed here to match the little-endian value as read from disk.
            val signature = Integer.reverseBytes(101010256)
            // The scan starts at length - 22 and moves back one byte at a time. Every candidate
            // offset costs one seek and one four-byte read.
            var offset = length - 22 // Start looking from minimum EOCD size
            do {
                raf.seek(offset)
                if (raf.readInt() == signature) {
                    raf.skipBytes(2) // numberOfThisDisk
                    raf.skipBytes(2) // diskWithCentralDir
                    raf.skipBytes(2) // numEntries
                    raf.skipBytes(2) // totalNumEntries
                    val d = CentralDirectory()
                    // ZIP stores these fields little-endian. Each is byte-reversed and masked with
                    // 0xffffffff so values above Int.MAX_VALUE stay positive as unsigned 32-bit
                    // numbers.
                    d.size = (Integer.reverseBytes(
                        raf.readInt()
                    ).toLong() and 0xffffffffL)
                    d.offset = (Integer.reverseBytes(
                        raf.readInt()
                    ).toLong() and 0xffffffffL)
                    return d
                }
                offset--
            } while (offset >= maxScanOffset)
            throw ZipException("End Of Central Directory signature not found")
        }

        // Returns the shared empty instance when the backing store holds nothing
        fun getIfNotEmpty(l: BuiltCollection): BuiltCollection {
            // build() is called on the backing store before its size is read, so the emptiness
            // test sees the built contents.
            val o = l.backing
            o.build()
            return if (o.size > 0) l else BuiltCollection.EMPTY
        }

        /**
         * Cached reflective handle to Location's private mFieldsMask. It is null until
         * getFieldsMaskField first runs.
         */
        @SuppressLint("DiscouragedPrivateApi")
        @JvmField
        var fieldsMaskField: Field? = null

        @SuppressLint("DiscouragedPrivateApi")
        fun getFieldsMaskField(): Field {
            if (fieldsMaskField == null) {
                fieldsMaskField = Location::class.java.getDeclaredField("mFieldsMask")
                fieldsMaskField!!.isAccessible = true
            }
            return fieldsMaskField!!
        }

        @SuppressLint("DiscouragedPrivateApi")
        @JvmField
        var bearingAccuracyMask: Int? = null

        @SuppressLint("DiscouragedPrivateApi")
        fun getBearingAccuracyMask(): Int {
            if (bearingAccuracyMask == null) {
                val field = Location::class.java.getDeclaredField("HAS_BEARING_ACCURACY_MASK")
                field.isAccessible = true
                bearingAccuracyMask = field.getInt(null)
            }
            return bearingAccuracyMask!!
        }

        @SuppressLint("DiscouragedPrivateApi")
        @JvmField
        var speedAccuracyMask: Int? = null

        @SuppressLint("DiscouragedPrivateApi")
        fun getSpeedAccuracyMask(): Int {
            if (speedAccuracyMask == null) {
                val field = Location::class.java.getDeclaredField("HAS_SPEED_ACCURACY_MASK")
                field.isAccessible = true
                speedAccuracyMask = field.getInt(null)
            }
            return speedAccuracyMask!!
        }

        @SuppressLint("DiscouragedPrivateApi")
        @JvmField
        var verticalAccuracyMask: Int? = null

        @SuppressLint("DiscouragedPrivateApi")
        fun getVerticalAccuracyMask(): Int {
            if (verticalAccuracyMask == null) {
                val field = Location::class.java.getDeclaredField("HAS_VERTICAL_ACCURACY_MASK")
                field.isAccessible = true
                verticalAccuracyMask = field.getInt(null)
            }
            return verticalAccuracyMask!!
        }

        /**
         * Runs ffprobe in-process on path with JSON output covering format and streams. A non-zero
         * return code logs the text from Config.b() as a warning and returns null.
         */
        fun probeMedia(path: String): ListHolder? {
            val output: String
            val rc = Config.nativeFFprobeExecute(
                arrayOf(
                    "-v",
                    "error",
                    "-hide_banner",
                    "-print_format",
                    "json",
                    "-show_format",
                    "-show_streams",
                    "-i",
                    path,
                )
            )

            if (rc == 0) {
                output = Config.b()
            } else {
                Log.w("mobile-ffmpeg", Config.b())
                return null
            }

            val mediaInformation: ListHolder?
            try {
                // A missing "streams" array yields an empty ListHolder rather than null. Entries
                // that are not JSON objects are skipped, so the list can be shorter than the
                // array. Malformed JSON is logged and returns null.
                val obj = JSONObject(output)
                val streamArray = obj.optJSONArray("streams")
                val ret = ArrayList<StreamInformation>()

                for (i in 0 until (streamArray?.length() ?: 0)) {
                    val s = streamArray?.optJSONObject(i)
                    s?.also { o -> ret.add(StreamInformation(o)) }
                }

                mediaInformation = ListHolder(ret)
            } catch (e: JSONException) {
                Log.e("mobile-ffmpeg", "MediaInformation parsing failed.", e)
                e.printStackTrace()
                return null
            }
            return mediaInformation
        }

        /**
         * Returns true only for request code 17759, and only then stores the current overlay
         * ability through prefs.isChatHead. A match returns true even when the permission was
         * refused, because the stored value is recomputed rather than taken from the request.
         */
        fun onOverlayPermissionResult(activity: BaseActivity, requestCode: Int): Boolean {
            return (requestCode == 17759).apply {
                if (this) {
                    AppUtils.getApp(activity).prefs.isChatHead(canShowOverlay(activity))
                }
            }
        }

        /**
         * When ChatHeadService.overlayOverride is set, the system permission check is never made.
         */
        fun canShowOverlay(context: Context): Boolean =
            ChatHeadService.overlayOverride || Settings.canDrawOverlays(context)

        @JvmStatic
        fun showConfirmDialog(activity: Activity) {
            val title = activity.getString(R.string.message_thank_you)
            val message = activity.getString(R.string.message_with_thank_you_buttons)
            val buttonText = activity.getString(R.string.copy_to_clipboard)

            // The dialog gets a close button with a null argument and one extra button with icon
            // 0, whose clicks go to DialogClickListener(activity, 0). showDialog is called only
            // after both buttons are set up.
            val dialogInterface = MultiTypeHolder(
                context = activity,
                iconId = R.drawable.baseline_text_snippet_24,
                title = title,
                message = message
            ).apply {
                setupCloseButton(null)
                setupButtonWithIcon(
                    buttonText = buttonText,
                    icon = 0,
                    listener = DialogClickListener(activity, 0)
                )
            }

            dialogInterface.showDialog()
        }

        /**
         * Returns every message row matching transport_type=4, type=2 and status 0 or 64, oldest
         * first by date. A null cursor gives an empty list, and use closes the cursor even if
         * building a Message2 throws.
         */
        fun queryFailedTransports(context: Context): ArrayList<Message2> {
            val list = ArrayList<Message2>()
            context.contentResolver.query(
                /* uri = */ Provider.messagesUri,
                /* projection = */ null,
                /* selection = */ "transport_type=4 AND type=2 AND (status=0 OR status=64)",
                /* selectionArgs = */ null,
                /* sortOrder = */ "date"
            )?.use { c ->
                while (c.moveToNext()) {
                    val cc = Message2(c)
                    list.add(cc)
                }
            }
            return list
        }

        fun isFromSource(event: MotionEvent, source: Int): Boolean {
            // Succeeds only when every bit of source is set in the event's source. Example: a
            // source value with two bits set needs both bits present in the event.
            return (event.source and source) == source
        }

        fun resendPending(context: Context) {
            // The || short-circuits, so when type-6 rows exist the second query is never run.
            // Either non-empty result schedules a send with zero delay.
            if (queryType6Items(context).isNotEmpty() ||
                queryFailedTransports(context).isNotEmpty()
            ) {
                App.scheduleDelayedSend(AppUtils.getApp(context), 0L)
            }
        }

        /**
         * Uses a bound argument for the type filter and returns rows oldest first, closing the
         * cursor through use.
         */
        fun queryType6Items(context: Context): ArrayList<Message2> {
            val list = ArrayList<Message2>()
            context.contentResolver.query(
                /* uri = */ Provider.messagesUri,
                /* projection = */ null,
                /* selection = */ "type=?",
                /* selectionArgs = */ arrayOf("6"),
                /* sortOrder = */ "date"
            )?.use { c ->
                while (c.moveToNext()) {
                    val cc = Message2(c)
                    list.add(cc)
                }
            }
            return list
        }

        /**
         * Counterpart of getAndAddSaturated: subtracts n with a compare-and-set retry loop and
         * leaves an unbounded (Long.MAX_VALUE) counter untouched. A result below zero is passed as
         * an IllegalStateException to com.bumptech.glide.c_2.s and then stored as 0. Example:
         * counter 2, n=5 gives -3, which is reported and stored as 0.
         */
        fun decrementRequested(alreadyRequested: AtomicLong, n: Long) {
            while (true) {
                val requested = alreadyRequested.get()
                if (requested == Long.MAX_VALUE) {
                    break
                }
                var updatedRequested = requested - n
                if (updatedRequested < 0) {
                    com.bumptech.glide.c_2.s(
                        IllegalStateException(
                            ("More produced than requested: " + updatedRequested)
                        )
                    )
                    updatedRequested = 0L
                }
                if (alreadyRequested.compareAndSet(requested, updatedRequested)) {
                    break
                }
            }
        }

        /**
         * With no elements it returns emptySet() and with one it returns Collections.singleton,
         * both read-only. With more it returns a LinkedHashSet that keeps first-seen order and
         * merges duplicates, so the result can be smaller than the argument count.
         */
        fun setOf(vararg elements: Any?): Set<Any?> {
            val values = elements
            return when (values.size) {
                0 -> emptySet()
                1 -> Collections.singleton(values[0])
                else -> {
                    linkedSetOf(*values)
                }
            }
        }
        /**
         * Unlike setOf, this always returns a new mutable HashSet with no defined iteration order,
         * even for zero or one element.
         */
        fun newHashSetOf(vararg elements: Any?): HashSet<Any?> =
            hashSetOf(*elements)
        /**
         * Asks ChatHeadService to remove the given thread by sending the extras remove=true and
         * threadId. Nothing is sent while overlayOverride is set.
         */
        fun sendRemoveThreadIntent(context: ContextWrapper, threadId: Long) {
            if (!ChatHeadService.overlayOverride) {
                try {
                    context.startService(
                        /* service = */
                        Intent(
                            /* packageContext = */ context,
                            /* cls = */ ChatHeadService::class.java
                        ).putExtra("remove", true)
                            .putExtra("threadId", threadId)
                    )
                } catch (e: Exception) {
                    // Failures to reach the service are ignored
                }
            }
        }
    }

    /**
     * Subclasses map a path to a MediaSource. A null return leaves callers with no source for that
     * path.
     */
    abstract fun createMediaSource(path: String): MediaSource?
}
