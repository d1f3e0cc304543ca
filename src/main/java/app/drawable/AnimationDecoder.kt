package app.drawable

import app.common.CompoundHolder
import com.bumptech.glide.load.ImageHeaderParser
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
import com.bumptech.glide.load.resource.drawable.AnimatedImageDecoder

/** Animated images with the platform decoder: kind 1 from streams, any other from byte buffers. */
@Suppress("UNCHECKED_CAST")
fun AnimationDecoder(parts: CompoundHolder, kind: Int): ResourceDecoder<*, *> {
    val parsers = parts.first as List<ImageHeaderParser>
    val arrayPool = parts.second as ArrayPool
    return if (kind == 1) AnimatedImageDecoder.streamDecoder(parsers, arrayPool) else AnimatedImageDecoder.byteBufferDecoder(parsers, arrayPool)
}
