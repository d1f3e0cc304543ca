package databinding

import android.widget.FrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import fastscroll.app.fastscrollalphabetindex.AlphabetIndexFastScrollRecyclerView

/**
 * Views of layout fragment_contacts (ContactListFragment).
 */
class ContactsBinding(
    val root: FrameLayout,
    val recyclerView: AlphabetIndexFastScrollRecyclerView,
    val fab: FloatingActionButton
)
