package app.rx.disposable

/** A subscription that can be cancelled. */
interface Disposable {
    fun dispose()
    fun isDisposed(): Boolean
}
