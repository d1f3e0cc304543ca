package app.ui.media

/** An animated GIF drawable (Glide). */
typealias AnimatedImage = com.bumptech.glide.load.resource.gif.GifDrawable
