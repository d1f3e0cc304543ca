package app.image.source

/** Where Glide's data came from (memory, disk cache, remote). */
typealias DataOrigin = com.bumptech.glide.load.DataSource
