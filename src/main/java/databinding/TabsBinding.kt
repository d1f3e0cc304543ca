package databinding

import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Views of layout fragment_tabs (ChatTabsFragment).
 */
class TabsBinding(val root: ConstraintLayout, val nav: BottomNavigationView, val tabContent: FrameLayout)
