package app.emoji.picker

/**
 * Delivers a completion that carries no result, on the thread it is posted to: a two-argument
 * callback gets (null, null); a one-argument callback gets false for kind 0 (the emoji helper's
 * "finished loading") and null for kind 1 (nothing loaded).
 */
class CallbackRunnable(val callback: Any, val kind: Int) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        if (callback is Function2<*, *, *>) {
            (callback as (Any?, Any?) -> Any?).invoke(null, null)
        } else {
            (callback as (Any?) -> Any?).invoke(if (kind == 0) false else null)
        }
    }
}
