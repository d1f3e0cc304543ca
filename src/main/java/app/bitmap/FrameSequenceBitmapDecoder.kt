package app.bitmap

/** Decodes the current frame of a GIF into a bitmap (Glide). */
typealias FrameSequenceBitmapDecoder = com.bumptech.glide.load.resource.gif.GifFrameResourceDecoder
