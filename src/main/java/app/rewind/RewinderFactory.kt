package app.rewind

import com.bumptech.glide.load.data.DataRewinder
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder
import com.bumptech.glide.load.resource.bytes.ByteBufferRewinder

/** Rewinders: kind 0 for byte buffers, any other for file descriptors (Glide). */
fun RewinderFactory(kind: Int): DataRewinder.Factory<*> =
    if (kind == 0) ByteBufferRewinder.Factory() else ParcelFileDescriptorRewinder.Factory()
