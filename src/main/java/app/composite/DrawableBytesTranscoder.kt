package app.composite

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.load.resource.transcode.DrawableBytesTranscoder
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder

/** Drawables to bytes: bitmaps through [bitmapBytes], GIFs through [gifBytes] (Glide). */
@Suppress("UNCHECKED_CAST")
fun DrawableBytesTranscoder(pool: BitmapPool, kind: Int, bitmapBytes: Any, gifBytes: Any): DrawableBytesTranscoder =
    DrawableBytesTranscoder(pool, bitmapBytes as ResourceTranscoder<Bitmap, ByteArray>, gifBytes as ResourceTranscoder<GifDrawable, ByteArray>)
