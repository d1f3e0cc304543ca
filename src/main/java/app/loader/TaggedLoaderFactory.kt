/*
 * Builds Glide loader factories and an encoder that need no context, chosen by an integer kind.
 * Each call to invoke creates a new instance, while PASS_THROUGH is one shared factory.
 */
package app.loader

import com.bumptech.glide.load.model.ByteArrayLoader
import com.bumptech.glide.load.model.ByteBufferEncoder
import com.bumptech.glide.load.model.ByteBufferFileLoader
import com.bumptech.glide.load.model.FileLoader
import com.bumptech.glide.load.model.StringLoader
import com.bumptech.glide.load.model.UnitModelLoader
import com.bumptech.glide.load.model.UrlUriLoader

/** Glide components that need nothing to build, by kind; PASS_THROUGH loads a model as itself. */
object TaggedLoaderFactory {
    @JvmField
    val PASS_THROUGH: Any = UnitModelLoader.Factory.getInstance<Any>()

    /**
     * Only the listed kinds get their own component. Any other number, such as 0, 3 or 7, gets a
     * URL Uri stream factory.
     */
    operator fun invoke(kind: Int): Any = when (kind) {
        2 -> ByteArrayLoader.ByteBufferFactory()
        4 -> ByteArrayLoader.StreamFactory()
        5 -> ByteBufferEncoder()
        6 -> ByteBufferFileLoader.Factory()
        8 -> FileLoader.FileDescriptorFactory()
        9 -> FileLoader.StreamFactory()
        11 -> StringLoader.AssetFileDescriptorFactory()
        12 -> StringLoader.FileDescriptorFactory()
        13 -> StringLoader.StreamFactory()
        else -> UrlUriLoader.StreamFactory()
    }
}
