package com.bumptech.glide

import android.content.Context
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool

/**
 * What the default registry is built from: a the bitmap pool, d the array pool, c the application
 * context with h, the enabled experiments (c_2 stands for decoding bitmaps with ImageDecoder).
 */
class b_2(glide: Glide, imageDecoderForBitmaps: Boolean) {
    @JvmField
    val a: BitmapPool = glide.bitmapPool

    @JvmField
    val d: ArrayPool = glide.arrayPool

    @JvmField
    val c = Host(glide.context.applicationContext, lazy { if (imageDecoderForBitmaps) mapOf(c_2::class.java to true) else emptyMap() })

    class Host(val applicationContext: Context, val h: Lazy<Map<Class<*>, Any>>)
}
