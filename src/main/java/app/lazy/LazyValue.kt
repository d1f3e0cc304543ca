package app.lazy

/** A value computed on first read (kotlin.Lazy). */
typealias LazyValue = Lazy<Any?>
