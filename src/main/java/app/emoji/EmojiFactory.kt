package app.emoji

import android.text.Editable
import android.text.SpannableStringBuilder

/** The editable factory of emoji input fields: one shared instance, made under [LOCK]. */
class EmojiFactory : Editable.Factory() {
    override fun newEditable(source: CharSequence?): Editable = SpannableStringBuilder(source ?: "")

    companion object {
        @JvmField
        val LOCK = Any()

        @JvmField
        @Volatile
        var instance: EmojiFactory? = null

        /** DynamicLayout's span watcher class, when the platform has it. */
        @JvmField
        var watcherClass: Class<*>? = null
    }
}
