package app.decode

/** Sizes a platform image decode to the requested width and height (Glide). */
typealias DecodeSizeListener = com.bumptech.glide.load.resource.DefaultOnHeaderDecodedListener
