package app.core

/** A Glide resource decoder, of any data and resource type. */
typealias Decoder = com.bumptech.glide.load.ResourceDecoder<*, *>
