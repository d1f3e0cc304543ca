package app.rx

import app.rx.disposable.Disposable

/** Observer of a source that ends with one value or an error; handle receives the subscription. */
interface SingleObserver<T> {
    fun handle(disposable: Disposable)
    fun onSuccess(value: T)
    fun onError(error: Throwable?)
}
