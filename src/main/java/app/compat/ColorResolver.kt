package app.compat

/** AndroidX ContextCompat (permission checks), under the name the intruder screens give it. */
typealias ColorResolver = androidx.core.content.ContextCompat
