package binding

import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout

/** View binding of activity_default_sms_app: the root and the frame that holds the prompt. */
class AnimationContext(val root: ConstraintLayout, val frame: FrameLayout)
