package app.ui.media

import com.bumptech.glide.load.resource.gif.GifDrawableEncoder

/** Writes GIFs to the disk cache (Glide). */
fun AnimatedImageEncoder(kind: Int) = GifDrawableEncoder()
