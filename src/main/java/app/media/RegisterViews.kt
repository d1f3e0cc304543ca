package app.media

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Hand-written view binding shared by several small screens (sticker tabs, vCard viewer, games,
 * game page): the root and four child views in the order the screen looks them up.
 */
class RegisterViews(
    @JvmField val root: ConstraintLayout,
    @JvmField val firstView: View,
    @JvmField val secondView: View,
    @JvmField val thirdView: View,
    @JvmField val fourthView: View
) {
    // The names the sticker tabs (button, tabs, pager) and the game screens (content, webView) use.
    val button: View get() = firstView
    val tabs: View get() = secondView
    val pager: View get() = thirdView
    val content: View get() = secondView
    val webView: View get() = fourthView
    // The vCard viewer's names (button, recycler, nameView, toolbar).
    val recycler: androidx.recyclerview.widget.RecyclerView get() = secondView as androidx.recyclerview.widget.RecyclerView
    val nameView: android.widget.TextView get() = thirdView as android.widget.TextView
    val toolbar: androidx.appcompat.widget.Toolbar get() = fourthView as androidx.appcompat.widget.Toolbar
}
