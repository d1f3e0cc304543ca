package app.image.target

/** The view or holder a Glide drawable load goes into. */
typealias ImageTarget = com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable>
