package app.resource

/** Writes bitmaps to Glide's disk cache. */
typealias BitmapFileEncoder = com.bumptech.glide.load.resource.bitmap.BitmapEncoder
