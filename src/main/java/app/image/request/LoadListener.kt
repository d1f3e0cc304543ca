package app.image.request

/** Hears whether a Glide drawable load succeeded. */
typealias LoadListener = com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>
