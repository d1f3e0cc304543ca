/*
 * Describes an animated emoji: its file name, start and end, and the composition filled in after
 * loading.
 */
package app.emoji.picker

import com.airbnb.lottie.LottieComposition as AnimComposition

data class EmojiAnimInfo(val filename: String, val start: Int, val end: Int, var composition: AnimComposition? = null) {

    override fun toString(): String =
        "LoadAnimEmojiInfo(filename=$filename, start=$start, end=$end, composition=$composition)"
}
