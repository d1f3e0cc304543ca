package app.intruder

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/** Views of one intruder record page (fragment_intruder_detail), under the name the page's code uses. */
class EmojiListBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val locationButton: Button,
    @JvmField val enableGpsButton: Button,
    @JvmField val selfieView: ImageView,
    @JvmField val timeView: TextView,
    @JvmField val dateView: TextView,
    @JvmField val timeSeparator: View
)
