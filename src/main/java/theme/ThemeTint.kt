package theme

import android.graphics.PorterDuff
import android.widget.ImageView
import com.soltetix.messenger.R

/** Tints that follow the app theme. */
object ThemeTint {
    /** Tints [view] with [color] while the dark theme is on (R.bool.isDarkTheme); clears it otherwise. */
    @JvmStatic
    fun applyTint(view: ImageView, color: Int) {
        if (view.resources.getBoolean(R.bool.isDarkTheme)) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        } else {
            view.clearColorFilter()
        }
    }
}
