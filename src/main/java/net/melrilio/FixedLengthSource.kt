/*
 * Wraps a source, forwarding each read to it while counting bytes against contentLength, and
 * reports completion to exchange through complete(). complete() runs on end of stream, on reaching
 * contentLength exactly, on close(), or on an IOException, which is then rethrown as whatever
 * complete() returns. A contentLength of -1 turns off the overflow check.
 */
package net.melrilio

import U4.F_2
import U4.H_2
import U4.f_2
import app.media.RegisterViews
import java.io.IOException
import java.net.ProtocolException

/** A source that reads a fixed number of bytes. */
class FixedLengthSource(
    val exchange: RegisterViews,
    val source: F_2,
    val contentLength: Long
) : F_2 {

    /** The number of bytes that have been read from the underlying source so far. */
    var bytesRead: Long = 0

    var closed = false
    var failed = false

    init {
        // An empty body completes at construction, so exchange hears of it even if no read ever
        // happens.
        if (contentLength == 0L) {
            complete(null)
        }
    }

    override fun F(byteCount: Long, sink: f_2): Long {
        check(!closed) { "closed" }

        try {
            val result = source.F(byteCount, sink)

            if (result == -1L) {
                this.complete(null)
                return -1
            }

            val newByteCount = bytesRead + result

            // With contentLength 10 and bytesRead 8, a read of 5 gives 13 and throws;
            // ProtocolException is an IOException, so the catch below routes it through
            // complete().
            if (contentLength != -1L && newByteCount > contentLength) {
                throw ProtocolException("expected $contentLength bytes but received $newByteCount")
            }

            bytesRead = newByteCount
            if (newByteCount == contentLength) {
                this.complete(null)
            }
            return result
        } catch (error: IOException) {
            throw this.complete(error)!!
        }
    }

    override fun a(): H_2 = source.a()

    @Throws(IOException::class)
    fun closeDelegate() {
        source.close()
    }

    @Throws(IOException::class)
    override fun close() {
        if (closed) return
        closed = true

        try {
            closeDelegate()
            complete(null)
        } catch (error: IOException) {
            throw complete(error)!!
        }
    }

    fun complete(e: IOException?): IOException? {
        // failed is also set by a successful completion, so it only records that complete() has
        // already run once.
        if (failed) return e; // Already completed.
        failed = true
        return exchange.f(true, false, e)
    }

    override fun toString(): String {
        return "${this::class.java.simpleName}($source)"
    }
}
