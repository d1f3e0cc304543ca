package views

import android.view.View
import androidx.viewbinding.ViewBindings

/** The view-binding lookup under the name the bindings here call: the child of [view] with [id], or null. */
object ViewLookup {
    @JvmStatic
    fun findChild(id: Int, view: View): View? = ViewBindings.findChildViewById(view, id)

    /** The same lookup under the name the chat screens call. */
    @JvmStatic
    fun findChildViewById(id: Int, view: View): View? = ViewBindings.findChildViewById(view, id)
}
