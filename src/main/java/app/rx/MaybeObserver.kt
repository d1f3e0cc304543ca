package app.rx

/** Observer of a source that ends with one value, no value, or an error. */
interface MaybeObserver<T> {
    fun onSuccess(value: T)
    fun onError(error: Throwable?)
    fun onComplete()
}
