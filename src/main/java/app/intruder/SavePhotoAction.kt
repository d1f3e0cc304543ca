/*
 * Writes captured photo bytes to intruder<timestamp>.jpeg in filesDir, the name the detail screen
 * reads; null bytes throw at the !! assertion.
 */
package app.intruder

import com.soltetix.messenger.lock.PasswordActivity
import java.io.File

class SavePhotoAction(
    val activity: PasswordActivity,
    val timestamp: Long,
    val photoBytes: ByteArray?
) : () -> Unit {

    override fun invoke() {
        val filesDir = activity.filesDir
        val fileName = "intruder$timestamp.jpeg"
        val file = File(filesDir, fileName)
        file.writeBytes(photoBytes!!)
    }
}
