package app.media

import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/** Views of the code reset screen (activity_password_reset). */
class ResetBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val confirmButton: Button,
    @JvmField val countdownView: TextView
)
