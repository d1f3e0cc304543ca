package app.wifidirect

import android.util.Base64
import app.tasks.TaskRunnable
import com.google.gson.Gson
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.airmsg.AirMsgComm.Companion.Msg
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One AirMsg session over a connected socket. Every message is one line of JSON (AirMsgComm.Msg,
 * UTF-8); a file follows its header as Base64 lines. [thread] runs the receive loop (TaskRunnable
 * kind 5), which sends the handshake and keep-alives and hands what arrives to the callbacks.
 * A session opens once: after close() it stays closed.
 */
class AirMsgCommunicator(@JvmField val context: App, @JvmField val socket: Socket) {
    @JvmField val reader: BufferedReader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
    private val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
    private val gson = Gson()
    private val open = AtomicBoolean(true)
    @JvmField val thread: Thread = Thread(TaskRunnable(this, 5), "AirMsgComm")

    /** Called with the peer's AirMsgPeer once its handshake arrives. */
    var onHandshake: ((Any?) -> Unit)? = null
    /** Called with each received text. */
    var onMessage: ((Any?) -> Unit)? = null
    /** Called with (vCard name or null, received file, mime type) for each received file. */
    var onFileReceived: ((String?, File, String?) -> Unit)? = null
    /** Called with this session when the link is lost (not after close()). */
    var onDisconnected: ((Any?) -> Unit)? = null

    // The same callbacks under the names that the session's owners use.
    var textCallback by this::onHandshake
    var binaryCallback by this::onMessage
    var multimediaCallback by this::onFileReceived
    var statusCallback by this::onDisconnected
    var statusListener by this::onHandshake
    var messageListener by this::onMessage
    var progressListener by this::onFileReceived
    var errorListener by this::onDisconnected

    /** True until the session is closed; the receive loop runs while it holds. */
    val active: Boolean get() = open.get()
    val running: Boolean get() = open.get()

    /** Writes one message as a line; throws when the link is broken. */
    fun send(msg: Msg) {
        synchronized(writer) {
            writer.write(gson.toJson(msg))
            writer.newLine()
            writer.flush()
        }
    }

    /**
     * Sends a file: the header with its mime type, name and byte length, then the bytes as
     * Base64 lines (NO_WRAP), each line a whole number of 3-byte groups so that it decodes alone.
     */
    fun sendFile(fileName: String?, mimeType: String?, data: ByteArray) {
        val header = Msg("getthis")
        header.mimeType = mimeType
        header.filename = fileName
        header.length = data.size
        synchronized(writer) {
            writer.write(gson.toJson(header))
            writer.newLine()
            var offset = 0
            while (offset < data.size) {
                val count = minOf(CHUNK, data.size - offset)
                writer.write(Base64.encodeToString(data, offset, count, Base64.NO_WRAP))
                writer.newLine()
                offset += count
            }
            writer.flush()
        }
    }

    /** Ends the session because the link failed; the status callback hears of it once. */
    fun disconnect() {
        if (close()) {
            AppUtils.logDebug("AirMsgComm.disconnect", "AIRMSG Session disconnected")
            onDisconnected?.invoke(this)
        }
    }

    /** Stops the loop and closes the socket; returns false when it was closed already. */
    fun close(): Boolean {
        if (!open.getAndSet(false)) return false
        runCatching { socket.close() }
        if (Thread.currentThread() !== thread) thread.interrupt()
        return true
    }

    fun releaseResources() {
        close()
    }

    companion object {
        /** Bytes per Base64 line: a multiple of 3, so no line carries padding. */
        const val CHUNK = 3 * 4096
    }
}
