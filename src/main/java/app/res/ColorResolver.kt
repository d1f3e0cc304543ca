package app.res

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat

/** Colour lookup under the name the callers use (ResourcesCompat). */
object ColorResolver {
    @JvmStatic
    fun getColor(resources: Resources, id: Int, theme: Resources.Theme?): Int = ResourcesCompat.getColor(resources, id, theme)
}
