package binding

import android.view.View

/** Views of a screen whose layout holds three looked-up children (kind tells which screen). */
class ActivityBinding(val root: View, val first: View, val second: View, val third: View, val kind: Int)
