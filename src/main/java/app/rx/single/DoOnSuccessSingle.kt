package app.rx.single

import app.rx.functions.Consumer

/** A single source that hands its value to [consumer] before passing it on. */
class DoOnSuccessSingle(val consumer: Consumer<*>)
