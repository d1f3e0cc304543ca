package app.text

object Constants {
    /** The base package path a class resource loader starts from: the loader class's own package. */
    const val VALUE = ""
}
