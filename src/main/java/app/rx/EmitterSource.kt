package app.rx

/** The start of an event stream: once subscribed, it emits its events into the emitter. */
interface EmitterSource {
    fun subscribe(emitter: EventEmitter)
}
