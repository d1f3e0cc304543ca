package app.actions

import android.view.View
import app.media.MultiTypeHolder

/**
 * Click on the highlight row of a MultiTypeHolder dialog: the row acts as its main button
 * (button3), so tapping the card does what the button does.
 */
class ItemClickListener(private val holder: MultiTypeHolder, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        holder.getButton().performClick()
    }
}
