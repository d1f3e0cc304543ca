/*
 * Binds the sticker set purchase panel: bind looks up five child views by id under the root and
 * builds the binding from them.
 */
package app.emoji

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.soltetix.messenger.R

/** Views of the sticker set purchase panel (sticker_set_purchase, included in sticker_set). */
class EmojiListBinding(
    val root: ConstraintLayout,
    val image: ImageView,
    val title: TextView,
    val price: TextView,
    val progress: ProgressBar,
    val button: Button
) {
    companion object {
        fun bind(view: View): EmojiListBinding {
            // Order matters: each id's index here is its view's index in views below, so image is
            // views[0] and button is views[4].
            val ids = intArrayOf(R.id.image, R.id.title, R.id.price, R.id.progress, R.id.button)
            val views = ids.map {
                // A missing view throws, naming its resource id.
                ViewBindings.findChildViewById<View>(view, it)
                    ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(it))
            }
            // A view of another type throws ClassCastException.
            return EmojiListBinding(view as ConstraintLayout, views[0] as ImageView, views[1] as TextView,
                views[2] as TextView, views[3] as ProgressBar, views[4] as Button)
        }
    }
}
