package app.views

import android.view.View
import androidx.viewbinding.ViewBindings

/** The view-binding lookup under the name the bindings here call: the child of [view] with [id], or null. */
object ViewLookup {
    @JvmStatic
    fun findChildViewById(id: Int, view: View): View? = ViewBindings.findChildViewById(view, id)
}
