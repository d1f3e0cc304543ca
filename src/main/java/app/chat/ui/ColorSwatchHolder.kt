/*
 * Keeps one swatch of an inflated colour grid selected. Selecting clears the check mark from the
 * previous swatch, draws it on the new one, and then passes the new index to the handler.
 */
package app.chat.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import app.dispatch.BaseDialog
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity

class ColorSwatchHolder(
    activity: ChatActivity,
    var selectedIndex: Int,
    val onSelected: ChatActionHandler,
) : BaseDialog(activity) {

    val root: View = LayoutInflater.from(activity).inflate(R.layout.view_color_picker, null)
    val grid: GridLayout = root.findViewById(R.id.grid)

    /** A tapped swatch becomes the selected colour. */
    fun onItemClick(index: Int) = select(index)

    fun select(index: Int) {
        // -1 means nothing is selected yet, so there is no old check mark to clear.
        if (selectedIndex != -1) {
            (grid.getChildAt(selectedIndex) as ImageView).setImageResource(0)
        }
        selectedIndex = index
        (grid.getChildAt(selectedIndex) as ImageView).setImageResource(R.drawable.ic_check_white_24dp)
        onSelected.invoke(selectedIndex)
    }
}
