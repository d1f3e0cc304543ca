package bindings

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Views of the premium sale layout (activity_premium_sale).
 */
class LocationBinding(
    val root: ConstraintLayout,
    val closeButton: ImageButton,
    val buyButton: Button,
    val frame: FrameLayout,
    val frameMain: ConstraintLayout,
    val labelView: TextView
)
