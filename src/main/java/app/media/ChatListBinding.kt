package app.media

import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.utils.EmptyListView
import com.soltetix.messenger.utils.NoInternetView

/**
 * Hand-written view binding of the list screens: the games list, the translation settings and the
 * media gallery. Each constructor sets the views its layout has; the others stay unset.
 */
class ChatListBinding {
    val root: ConstraintLayout
    val recyclerView: RecyclerView
    lateinit var container: FrameLayout
    lateinit var toolbar: Toolbar
    lateinit var emptyView: EmptyListView
    lateinit var group: Group
    lateinit var noInternetView: NoInternetView
    lateinit var switchCompat: SwitchCompat
    /** The list under the name the media gallery uses. */
    val recycler: RecyclerView get() = recyclerView

    constructor(root: ConstraintLayout, group: Group, recyclerView: RecyclerView, noInternetView: NoInternetView) {
        this.root = root
        this.group = group
        this.recyclerView = recyclerView
        this.noInternetView = noInternetView
    }

    constructor(root: ConstraintLayout, container: FrameLayout, recyclerView: RecyclerView, switchCompat: SwitchCompat, toolbar: Toolbar) {
        this.root = root
        this.container = container
        this.recyclerView = recyclerView
        this.switchCompat = switchCompat
        this.toolbar = toolbar
    }

    constructor(root: ConstraintLayout, container: FrameLayout, recyclerView: RecyclerView, toolbar: Toolbar, emptyView: EmptyListView) {
        this.root = root
        this.container = container
        this.recyclerView = recyclerView
        this.toolbar = toolbar
        this.emptyView = emptyView
    }
}
