package app.content

import android.content.Context
import androidx.core.content.ContextCompat

/** Colour lookup under the name the callers use (ContextCompat). */
object ContextColors {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
}
