package app.files

import android.content.Context
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Hands out files for attachments that leave the app (share sheet, Telegram upload), under the
 * cache directory that the FileProvider com.soltetix.hide.sms.fileprovider serves.
 */
class AttachmentFileHelper(private val context: Context) {

    /** A new file named after the time, with the extension of [mimeType] ("bin" when unknown). */
    fun fileFor(mimeType: String?): File {
        val dir = File(context.cacheDir, "attachments")
        dir.mkdirs()
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
        return File(dir, "attachment-${System.currentTimeMillis()}.$extension")
    }

    /** [fileFor], as the share action calls it. */
    fun getFile(mimeType: String?): File = fileFor(mimeType)
}
