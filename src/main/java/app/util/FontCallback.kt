package app.util

/** A font request's callback (androidx ResourcesCompat.FontCallback), under the name the dispatching runnable uses. */
typealias FontCallback = androidx.core.content.res.ResourcesCompat.FontCallback
