package app.bitmap

/** Decodes bitmaps downsampled to the target size (Glide). */
typealias BitmapSampler = com.bumptech.glide.load.resource.bitmap.Downsampler
