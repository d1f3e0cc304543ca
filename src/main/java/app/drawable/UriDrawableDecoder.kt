package app.drawable

/** Decodes drawables of resource Uris (Glide). */
typealias UriDrawableDecoder = com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder
