package app.bitmap

/** Writes bitmaps to the disk cache (Glide). */
typealias BitmapEncoder = com.bumptech.glide.load.resource.bitmap.BitmapEncoder
