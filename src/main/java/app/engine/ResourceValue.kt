package app.engine

/** A decoded Glide resource. */
typealias ResourceValue = com.bumptech.glide.load.engine.Resource<*>
