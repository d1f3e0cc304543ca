package app.compat

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import androidx.core.view.ContentInfoCompat
import androidx.core.view.c_2

/** The ContentInfoCompat builder for release 31 on, for a clip and its source. */
class ContentInfoBuilder31(clip: ClipData, source: Int) : c_2 {
    private val builder = ContentInfoCompat.Builder(clip, source)

    override fun e(linkUri: Uri?) {
        builder.setLinkUri(linkUri)
    }

    override fun setExtras(extras: Bundle?) {
        builder.setExtras(extras)
    }

    override fun build(): ContentInfoCompat = builder.build()
}
