/*
 * Holds the medium and large image URIs of one sticker, with value equality over both.
 */
package app.sticker

import android.net.Uri

class StickerImageUris(val mediumImageUri: Uri, val largeImageUri: Uri) {
    // The same URIs under the names the download task reads.
    val mediumUri: Uri get() = mediumImageUri
    val largeUri: Uri get() = largeImageUri

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is StickerImageUris) {
            return false
        }
        if (mediumImageUri != other.mediumImageUri) {
            return false
        }
        return largeImageUri == other.largeImageUri
    }

    override fun hashCode(): Int {
        // Equal objects share both URIs and so always get the same hash, which keeps hashed
        // collections consistent with equals.
        return (mediumImageUri.hashCode() * 31) + largeImageUri.hashCode()
    }

    override fun toString(): String {
        return "Sticker(mediumImageUri=$mediumImageUri, largeImageUri=$largeImageUri)"
    }
}
