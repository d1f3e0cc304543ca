package app.loader

/** An image address with its headers (Glide's GlideUrl). */
typealias LoaderModel = com.bumptech.glide.load.model.GlideUrl
