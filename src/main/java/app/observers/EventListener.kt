package app.observers

/** Told of each event's payload. */
fun interface EventListener {
    fun onEvent(payload: Any?)
}
