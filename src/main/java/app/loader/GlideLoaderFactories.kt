package app.loader

import android.content.Context
import com.bumptech.glide.load.model.DirectResourceLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.ResourceUriLoader
import com.bumptech.glide.load.model.stream.MediaStoreImageThumbLoader
import com.bumptech.glide.load.model.stream.MediaStoreVideoThumbLoader

// Glide's model loader factories that need a context, under the names and kinds the app's
// default-registry code uses.

/** Kind 0: asset file descriptors by resource id; any other: media store image thumbnails. */
fun ContextLoaderFactory(context: Context, kind: Int): ModelLoaderFactory<*, *> =
    if (kind == 0) DirectResourceLoader.assetFileDescriptorFactory(context) else MediaStoreImageThumbLoader.Factory(context)

/** Kind 0: drawables by resource id; 1: asset file descriptors by resource Uri; any other: media store video thumbnails. */
fun ContextUriLoaderFactory(context: Context, kind: Int): ModelLoaderFactory<*, *> = when (kind) {
    0 -> DirectResourceLoader.drawableFactory(context)
    1 -> ResourceUriLoader.newAssetFileDescriptorFactory(context)
    else -> MediaStoreVideoThumbLoader.Factory(context)
}

/** A file loader factory; the file opener kind is already in [factory]. */
fun FileLoaderFactory(factory: Any, kind: Int): Any = factory
