package app.registry

/** A registered decoder with the data class it reads and the resource class it makes. */
class DecoderEntry(val dataClass: Class<*>, val resourceClass: Class<*>, val decoder: Any?)
