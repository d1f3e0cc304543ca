package app.ui.media

/** Decodes GIFs from byte buffers (Glide). */
typealias ByteBufferAnimatedDecoder = com.bumptech.glide.load.resource.gif.ByteBufferGifDecoder
