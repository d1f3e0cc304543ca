package app.util

import android.view.View
import androidx.viewbinding.ViewBindings

/** The view-binding lookup under the name the backup settings call: the child of [view] with [id], or null. */
object ViewUtils {
    @JvmStatic
    fun findChildView(id: Int, view: View): View? = ViewBindings.findChildViewById(view, id)
}
