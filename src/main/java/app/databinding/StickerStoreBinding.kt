package app.databinding

import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.soltetix.messenger.utils.EmptyListView
import com.soltetix.messenger.utils.NoInternetView

/** Views of the sticker store (fragment_sticker_store). */
class StickerStoreBinding(
    val rootView: ConstraintLayout,
    val browseButton: Button,
    val myButton: Button,
    val buttonsGroup: Group,
    val tabsGroup: Group,
    val recyclerView: RecyclerView,
    val tabLayout: TabLayout,
    val topView: View,
    val emptyListView: EmptyListView,
    val noInternetView: NoInternetView,
    val bottomView: View
)
