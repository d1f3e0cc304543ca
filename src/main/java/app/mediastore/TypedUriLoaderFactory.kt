package app.mediastore

import android.content.Context
import android.os.ParcelFileDescriptor
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.stream.QMediaStoreUriLoader

/** Media store Uris from API 29, read as streams or as file descriptors (Glide). */
fun TypedUriLoaderFactory(context: Context, dataClass: Class<*>): ModelLoaderFactory<*, *> =
    if (dataClass == ParcelFileDescriptor::class.java) QMediaStoreUriLoader.FileDescriptorFactory(context)
    else QMediaStoreUriLoader.InputStreamFactory(context)
