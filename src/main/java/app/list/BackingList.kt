package app.list

import app.media.MediaLoader
import java.util.regex.Matcher

/** The groups of the loader's regex match (group 0 is the whole match; an unmatched group reads ""). */
class BackingList(private val loader: MediaLoader) : AbstractList<String>() {
    private val matcher: Matcher get() = loader.first as Matcher

    override val size: Int get() = matcher.groupCount() + 1

    override fun get(index: Int): String = matcher.group(index) ?: ""
}
