package app.transcode

import com.bumptech.glide.load.resource.transcode.BitmapBytesTranscoder

/** Bitmaps to compressed bytes (Glide). */
fun BitmapBytesTranscoder(kind: Int) = BitmapBytesTranscoder()
