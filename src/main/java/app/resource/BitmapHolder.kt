package app.resource

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource

/** A bitmap as a Glide resource that goes back to [pool] when recycled. */
fun BitmapHolder(pool: BitmapPool, bitmap: Bitmap): BitmapResource = BitmapResource(bitmap, pool)
