package app.resource

import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.engine.Resource

/** An animated image (GIF, WebP) decoded by the platform, as a Glide resource. */
class ArrayListPool(private val drawable: AnimatedImageDrawable, private val kind: Int) : Resource<Drawable> {
    override fun getResourceClass(): Class<Drawable> = Drawable::class.java

    override fun get(): Drawable = drawable

    /** Four bytes a pixel, twice: the frame shown and the frame being decoded. */
    override fun getSize(): Int = drawable.intrinsicWidth * drawable.intrinsicHeight * 4 * 2

    override fun recycle() {
        drawable.stop()
        drawable.clearAnimationCallbacks()
    }
}
