package app.ui.media

/** Decodes GIFs from streams (Glide). */
typealias StreamAnimatedDecoder = com.bumptech.glide.load.resource.gif.StreamGifDecoder
