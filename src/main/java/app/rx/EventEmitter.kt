package app.rx

/** The sending end of an event stream: each value handed to onNext goes to the stream's consumer. */
interface EventEmitter {
    fun onNext(value: Any?)
}
