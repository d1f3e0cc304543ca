package app.encoding

import com.bumptech.glide.load.resource.transcode.GifDrawableBytesTranscoder

/** GIFs to bytes (Glide). */
fun AnimatedBytesTranscoder(kind: Int) = GifDrawableBytesTranscoder()
