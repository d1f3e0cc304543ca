package widgets

import android.view.View

/** The row view of a menu sheet entry. */
class MenuItemHolder(val view: View)
