package app.databinding

import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.utils.EmptyListView

/** Views of the favourites list with its search bar (FavouritesFragment). */
class ChatsBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val clearSearch: ImageButton,
    @JvmField val nextMatch: ImageButton,
    @JvmField val prevMatch: ImageButton,
    @JvmField val voiceSearch: ImageButton,
    @JvmField val searchInput: EditText,
    @JvmField val searchBar: LinearLayout,
    @JvmField val list: RecyclerView,
    @JvmField val emptyView: EmptyListView
) {
    /** The search field under the name the clear button's listener uses. */
    val editText: EditText get() = searchInput

    /** The list, under the name the search buttons' listener uses. */
    @JvmField val recyclerView: RecyclerView = list
}
