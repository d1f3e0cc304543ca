package app.rx.internal

import app.rx.disposable.Disposable
import java.util.concurrent.atomic.AtomicReference

object DisposableHelper {
    /** Stores [disposable] unless one is already there; a second one is disposed at once. */
    @JvmStatic
    fun setOnce(field: AtomicReference<Disposable>, disposable: Disposable): Boolean {
        if (!field.compareAndSet(null, disposable)) {
            disposable.dispose()
            return false
        }
        return true
    }
}
