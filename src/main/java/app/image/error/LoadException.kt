package app.image.error

/** Why a Glide load failed. */
typealias LoadException = com.bumptech.glide.load.engine.GlideException
