package app.resources

import android.content.Context
import com.bumptech.glide.load.model.DirectResourceLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.ResourceUriLoader

/** Streams of resources: kind 1 by resource id, any other by resource Uri (Glide). */
fun ContextStreamFactory(context: Context, kind: Int): ModelLoaderFactory<*, *> =
    if (kind == 1) DirectResourceLoader.inputStreamFactory(context) else ResourceUriLoader.newStreamFactory(context)
