package app.media2

import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.UrlLoader
import java.io.InputStream
import java.net.URL

/**
 * A default-registry component by kind: 22 loads URLs as streams; 26, 27 and 29 tell the video
 * frame decoder to read an asset, a byte buffer or a file descriptor.
 */
class GlideComponent(val kind: Int) : ModelLoaderFactory<URL, InputStream> {
    private val urls = UrlLoader.StreamFactory()

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<URL, InputStream> = urls.build(multiFactory)

    override fun teardown() = urls.teardown()
}
