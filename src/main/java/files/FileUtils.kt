package files

import java.io.File

/** File helpers the hubs call. */
object FileUtils {
    /** The whole file's bytes. */
    @JvmStatic
    fun readBytes(file: File): ByteArray = file.readBytes()
}
