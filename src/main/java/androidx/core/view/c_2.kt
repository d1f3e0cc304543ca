package androidx.core.view

import android.net.Uri
import android.os.Bundle

/**
 * A builder of ContentInfoCompat under its shrunk name (CallbackAdapter kind 20, androidx's own
 * commit-content listener): e sets the link Uri; the builders build through the public
 * ContentInfoCompat.Builder.
 */
interface c_2 {
    fun e(linkUri: Uri?)
    fun setExtras(extras: Bundle?)
    fun build(): ContentInfoCompat
}
