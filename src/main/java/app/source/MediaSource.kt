package app.source

/** A playable media source for a file path. */
interface MediaSource {
    val path: String
}
