package app.color

/** AndroidX ContextCompat (colours, drawables, permission checks), under the name some screens give it. */
typealias ColorResolver = androidx.core.content.ContextCompat
