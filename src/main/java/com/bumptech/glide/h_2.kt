package com.bumptech.glide

import com.bumptech.glide.load.Encoder
import com.bumptech.glide.load.ImageHeaderParser
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.ResourceEncoder
import com.bumptech.glide.load.data.DataRewinder
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder

/**
 * Glide's component registry under the short names the app's default-registry code uses: d adds a
 * decoder to a bucket, a a data encoder, b a resource encoder, c a model loader, h a rewinder, i a
 * transcoder; e lists the header parsers and g.items adds one.
 */
@Suppress("UNCHECKED_CAST")
class h_2 : Registry() {
    @JvmField
    val g = HeaderParsers(this)

    fun e(): List<ImageHeaderParser> = imageHeaderParsers

    fun d(bucket: String, dataClass: Class<*>, resourceClass: Class<*>, decoder: Any): Registry =
        append(bucket, dataClass as Class<Any>, resourceClass as Class<Any>, decoder as ResourceDecoder<Any, Any>)

    fun a(dataClass: Class<*>, encoder: Any): Registry = append(dataClass as Class<Any>, encoder as Encoder<Any>)

    fun b(resourceClass: Class<*>, encoder: Any): Registry = append(resourceClass as Class<Any>, encoder as ResourceEncoder<Any>)

    fun c(modelClass: Class<*>, dataClass: Class<*>, factory: Any): Registry =
        append(modelClass as Class<Any>, dataClass as Class<Any>, factory as ModelLoaderFactory<Any, Any>)

    fun h(factory: Any): Registry = register(factory as DataRewinder.Factory<*>)

    fun i(resourceClass: Class<*>, transcodeClass: Class<*>, transcoder: Any): Registry =
        register(resourceClass as Class<Any>, transcodeClass as Class<Any>, transcoder as ResourceTranscoder<Any, Any>)

    /** The registry's image header parsers; adding one registers it. */
    class HeaderParsers(private val registry: Registry) {
        val items: MutableList<ImageHeaderParser> = object : AbstractMutableList<ImageHeaderParser>() {
            override val size: Int get() = registry.imageHeaderParsers.size
            override fun get(index: Int): ImageHeaderParser = registry.imageHeaderParsers[index]
            override fun add(index: Int, element: ImageHeaderParser) {
                registry.register(element)
            }
            override fun removeAt(index: Int): ImageHeaderParser = throw UnsupportedOperationException()
            override fun set(index: Int, element: ImageHeaderParser): ImageHeaderParser = throw UnsupportedOperationException()
        }
    }
}
