package app.core

import java.io.File
import com.bumptech.glide.load.Options

/** Writes a decoded resource to a cache file; the strategy says which resources are cached. */
interface ResourceEncoder {
    fun getEncodeStrategy(strategy: Options): Int

    fun encode(emojiManager: Any?, sourceFile: File, loadControl: Options): Boolean
}
