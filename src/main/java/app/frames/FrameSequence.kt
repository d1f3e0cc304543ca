package app.frames

/** The frames of a GIF (Glide's GifDecoder). */
typealias FrameSequence = com.bumptech.glide.gifdecoder.GifDecoder
