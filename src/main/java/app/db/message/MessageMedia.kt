/*
 * Holds one attachment's MIME type, its full bytes and an optional URI. The File constructor reads
 * the whole file into memory and derives a file URI. equals and hashCode compare MIME type and
 * byte content but ignore the URI, so identical bytes from two sources count as equal.
 */
package app.db.message

import android.net.Uri
import java.io.File

data class MessageMedia(val mimeType: String,
                        val data: ByteArray,
                        val uri: Uri?) {

    constructor(mimeType: String, file: File)
            : this(mimeType, file.readBytes(), Uri.fromFile(file))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other?.javaClass != MessageMedia::class.java) return false

        other as MessageMedia

        if (mimeType != other.mimeType) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = mimeType.hashCode()
        result = 31 * data.contentHashCode() + result
        return result
    }

    override fun toString(): String =
            "Media(mimeType=$mimeType, data=${data.contentToString()}, uri=$uri)"

}
