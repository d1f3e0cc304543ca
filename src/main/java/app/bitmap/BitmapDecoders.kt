package app.bitmap

import android.content.res.Resources
import android.graphics.Bitmap
import app.media2.GlideComponent
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapDrawableDecoder
import com.bumptech.glide.load.resource.bitmap.ByteBufferBitmapDecoder
import com.bumptech.glide.load.resource.bitmap.ByteBufferBitmapImageDecoderResourceDecoder
import com.bumptech.glide.load.resource.bitmap.Downsampler
import com.bumptech.glide.load.resource.bitmap.InputStreamBitmapImageDecoderResourceDecoder
import com.bumptech.glide.load.resource.bitmap.ParcelFileDescriptorBitmapDecoder
import com.bumptech.glide.load.resource.bitmap.ResourceBitmapDecoder
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder
import com.bumptech.glide.load.resource.bitmap.UnitBitmapDecoder
import com.bumptech.glide.load.resource.bitmap.VideoDecoder
import com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder
import com.bumptech.glide.load.resource.drawable.UnitDrawableDecoder
import com.bumptech.glide.load.resource.file.FileDecoder

// Glide's bitmap decoders under the names and kinds the app's default-registry code uses.

/** A video frame decoder: 29 reads a file descriptor, 26 an asset, any other a byte buffer. */
fun PooledBitmapDecoder(pool: BitmapPool, source: GlideComponent): ResourceDecoder<*, Bitmap> = when (source.kind) {
    29 -> VideoDecoder.parcel(pool)
    26 -> VideoDecoder.asset(pool)
    else -> VideoDecoder.byteBuffer(pool)
}

/** Kind 0 decodes byte buffers, any other kind file descriptors, through the downsampler. */
fun SamplerBitmapDecoder(downsampler: Downsampler, kind: Int): ResourceDecoder<*, Bitmap> =
    if (kind == 0) ByteBufferBitmapDecoder(downsampler) else ParcelFileDescriptorBitmapDecoder(downsampler)

/** Platform ImageDecoder bitmaps: kind 0 from byte buffers, any other from streams. */
fun PlatformBitmapDecoder(kind: Int): ResourceDecoder<*, Bitmap> =
    if (kind == 0) ByteBufferBitmapImageDecoderResourceDecoder() else InputStreamBitmapImageDecoderResourceDecoder()

/** Stream bitmaps through the downsampler. */
fun DecoderAdapter(kind: Int, downsampler: Downsampler, arrayPool: ArrayPool): ResourceDecoder<*, Bitmap> =
    StreamBitmapDecoder(downsampler, arrayPool)

/** Bitmap drawables from what [decoder] makes. */
@Suppress("UNCHECKED_CAST")
fun DecoderAdapter(resources: Resources, decoder: ResourceDecoder<*, *>): ResourceDecoder<*, *> =
    BitmapDrawableDecoder(resources, decoder as ResourceDecoder<Any, Bitmap>)

/** Bitmaps of drawable resources. */
fun DecoderAdapter(kind: Int, drawableDecoder: ResourceDrawableDecoder, pool: BitmapPool): ResourceDecoder<*, Bitmap> =
    ResourceBitmapDecoder(drawableDecoder, pool)

/** Decoders that pass their data through: 0 bitmaps, 1 drawables, any other files. */
fun IdentityDecoder(kind: Int): ResourceDecoder<*, *> = when (kind) {
    0 -> UnitBitmapDecoder()
    1 -> UnitDrawableDecoder()
    else -> FileDecoder()
}
