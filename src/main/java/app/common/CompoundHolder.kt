package app.common

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.bumptech.glide.load.EncodeStrategy
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceEncoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapDrawableEncoder
import java.io.File

/**
 * Two parts for a Glide component: kind 5 is a bitmap drawable encoder over (bitmap pool, bitmap
 * encoder); other kinds only hold their parts, such as kind 6 (header parsers, array pool).
 */
@Suppress("UNCHECKED_CAST")
class CompoundHolder(val first: Any?, val kind: Int, val second: Any?, flag: Boolean) : ResourceEncoder<BitmapDrawable> {
    private val encoder by lazy { BitmapDrawableEncoder(first as BitmapPool, second as ResourceEncoder<Bitmap>) }

    override fun getEncodeStrategy(options: Options): EncodeStrategy = encoder.getEncodeStrategy(options)

    override fun encode(data: Resource<BitmapDrawable>, file: File, options: Options): Boolean = encoder.encode(data, file, options)
}
