package http

import app.actions.MultiTask
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** One GET request over HttpURLConnection: set headers, execute, then read the status and save the body. */
class HttpRequest(val url: String) : Closeable {

    val headers = LinkedHashMap<String, String>()
    /** Told the bytes saved so far and the body length while saveTo runs. */
    var progressListener: MultiTask? = null
    var statusCode = 0
        private set
    private var connection: HttpURLConnection? = null

    fun execute() {
        val connection = URL(url).openConnection() as HttpURLConnection
        this.connection = connection
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        for ((name, value) in headers) connection.setRequestProperty(name, value)
        statusCode = connection.responseCode
    }

    fun header(name: String): String? = connection?.getHeaderField(name)

    val responseMessage: String? get() = connection?.responseMessage

    /** The same status, under the name the sticker download reads. */
    val responseCode: Int get() = statusCode

    /** Writes the body to a temporary file first, so a broken download leaves the old file. */
    fun saveTo(file: File) {
        val connection = connection ?: throw IllegalStateException("Request not executed")
        val total = connection.contentLength
        val temp = File(file.path + ".part")
        connection.inputStream.use { input ->
            temp.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var done = 0
                var percent = -1
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    done += read
                    // Reported once per percent
                    if (total > 0 && done * 100L / total != percent.toLong()) {
                        percent = (done * 100L / total).toInt()
                        progressListener?.reportProgress(done, total)
                    }
                }
            }
        }
        if (!temp.renameTo(file)) {
            temp.copyTo(file, true)
            temp.delete()
        }
    }

    override fun close() {
        connection?.disconnect()
        connection = null
    }
}
