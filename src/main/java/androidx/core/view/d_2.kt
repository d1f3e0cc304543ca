package androidx.core.view

import android.content.ClipData
import android.net.Uri
import android.os.Bundle

/** The ContentInfoCompat builder for releases before 31: the clip is b and the source c. */
class d_2 : c_2 {
    @JvmField var b: ClipData? = null
    @JvmField var c: Int = 0
    private var linkUri: Uri? = null
    private var extras: Bundle? = null

    override fun e(linkUri: Uri?) {
        this.linkUri = linkUri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    override fun build(): ContentInfoCompat =
        ContentInfoCompat.Builder(b!!, c).setLinkUri(linkUri).setExtras(extras).build()
}
