package app.emoji

import java.text.BreakIterator

/** Finds the emoji in a text: each emoji is one grapheme cluster (flags, skin tones and joined sequences stay whole). */
object EmojiUtils {

    /** The emoji of [text], in order, one string each. */
    @JvmStatic
    fun findEmojis(text: String?): List<String> = clusters(text ?: "").filter { isEmoji(it) }

    /** [text] without its emoji; "" for null. */
    @JvmStatic
    fun removeAllEmojis(text: String?): String = clusters(text ?: "").filterNot { isEmoji(it) }.joinToString("")

    private fun clusters(text: String): List<String> {
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        val result = ArrayList<String>()
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            result.add(text.substring(start, end))
            start = end
            end = iterator.next()
        }
        return result
    }

    /** A cluster is an emoji when one of its code points is a pictograph or it asks for emoji presentation (U+FE0F). */
    private fun isEmoji(cluster: String): Boolean = cluster.codePoints().anyMatch { c ->
        c == 0xFE0F || c in 0x1F000..0x1FAFF || c in 0x2600..0x27BF || c in 0x2300..0x23FF ||
            c in 0x2B00..0x2BFF || c in 0x2190..0x21FF || c in 0x25A0..0x25FF || c in 0x2934..0x2935 ||
            c == 0x203C || c == 0x2049 || c == 0x2122 || c == 0x2139 || c == 0x24C2 || c == 0x3030 ||
            c == 0x303D || c == 0x3297 || c == 0x3299
    }
}
