package app.bitmap

/** Reads an image's orientation with ExifInterface, from API 27 (Glide). */
typealias Api27HeaderParser = com.bumptech.glide.load.resource.bitmap.ExifInterfaceImageHeaderParser
