package app.streams

import app.rx.EventEmitter

/**
 * An emitter that keeps values until a consumer takes them: with a consumer set, queued and new
 * values go to it in order; without one they wait in the queue.
 */
class QueuedEmitter : EventEmitter {
    private val queue = ArrayDeque<Any?>()
    private var consumer: ((Any?) -> Unit)? = null

    @Synchronized
    override fun onNext(value: Any?) {
        queue.addLast(value)
        drain()
    }

    @Synchronized
    fun setConsumer(consumer: ((Any?) -> Unit)?) {
        this.consumer = consumer
        drain()
    }

    private fun drain() {
        val target = consumer ?: return
        while (queue.isNotEmpty()) target(queue.removeFirst())
    }
}
