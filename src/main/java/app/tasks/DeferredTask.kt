package app.tasks

/** Work that a broadcast releases: MultiActionReceiver of a type of its own calls it on every broadcast it receives. */
interface DeferredTask {
    fun onBroadcast()
}
