package app.factory

import android.content.ContentResolver
import android.content.res.Resources
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.ResourceLoader
import com.bumptech.glide.load.model.UriLoader

/** Resource ids to resource Uris (Glide). */
fun ResolverLoaderFactory(resources: Resources, kind: Int): ModelLoaderFactory<*, *> = ResourceLoader.UriFactory(resources)

/** Asset file descriptors of content Uris (Glide). */
fun ResolverLoaderFactory(resolver: ContentResolver, kind: Int): ModelLoaderFactory<*, *> = UriLoader.AssetFileDescriptorFactory(resolver)
