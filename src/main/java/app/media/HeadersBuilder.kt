package app.media

/** Header names and values, stored flat: a name at each even index and its value after it. */
class HeadersBuilder {
    val namesAndValues = ArrayList<Any?>()
}
