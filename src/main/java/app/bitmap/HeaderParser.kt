package app.bitmap

/** Reads an image's type and orientation from its header (Glide). */
typealias HeaderParser = com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser
