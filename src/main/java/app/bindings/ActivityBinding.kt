package app.bindings

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

/** Views of the intruder gallery (activity_intruder): the page dots, the toolbar and the pager. */
class ActivityBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val recyclerView: RecyclerView,
    @JvmField val toolbar: Toolbar,
    @JvmField val pager: ViewPager,
    val kind: Int
) {
    /** The page dots under the names the pager listener and the detail page use. */
    val primary: RecyclerView get() = recyclerView
    val recordList: RecyclerView get() = recyclerView
}
