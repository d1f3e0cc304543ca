package app.rx.functions

/** Receives a value. */
fun interface Consumer<T> {
    @Throws(Exception::class)
    fun accept(value: T)
}
