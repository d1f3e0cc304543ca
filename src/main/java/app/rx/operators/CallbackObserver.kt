package app.rx.operators

import app.rx.disposable.Disposable
import java.util.concurrent.atomic.AtomicReference

/** Holds the subscription of an observer that reports to callbacks. */
class CallbackObserver : AtomicReference<Disposable>()
