package app.access

import android.content.ContentResolver
import android.content.res.AssetManager
import android.content.res.Resources
import com.bumptech.glide.load.model.AssetUriLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.ResourceLoader
import com.bumptech.glide.load.model.UriLoader
import com.bumptech.glide.load.resource.transcode.BitmapDrawableTranscoder

// Glide's loaders of streams and file descriptors, under the names the app's default-registry
// code uses (the kind only tells the calls apart).

/** Asset file descriptors of resource ids. */
fun StreamLoaderFactory(resources: Resources, kind: Int): ModelLoaderFactory<*, *> = ResourceLoader.AssetFileDescriptorFactory(resources)

/** Streams of asset Uris. */
fun StreamLoaderFactory(assets: AssetManager, kind: Int): ModelLoaderFactory<*, *> = AssetUriLoader.StreamFactory(assets)

/** Streams of content Uris. */
fun StreamLoaderFactory(resolver: ContentResolver, kind: Int): ModelLoaderFactory<*, *> = UriLoader.StreamFactory(resolver)

/** File descriptors of asset Uris. */
fun DescriptorLoaderFactory(assets: AssetManager, kind: Int): ModelLoaderFactory<*, *> = AssetUriLoader.FileDescriptorFactory(assets)

/** File descriptors of content Uris. */
fun DescriptorLoaderFactory(resolver: ContentResolver, kind: Int): ModelLoaderFactory<*, *> = UriLoader.FileDescriptorFactory(resolver)

/** Bitmaps to bitmap drawables of these resources. */
fun DescriptorLoaderFactory(resources: Resources, kind: Int): BitmapDrawableTranscoder = BitmapDrawableTranscoder(resources)
