package colors

/** Colour and receiver lookups: ContextCompat (getColor ...). */
typealias ColorResolver = androidx.core.content.ContextCompat
