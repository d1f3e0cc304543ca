package media

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView

/** View binding of the AirMsg radar screen (layout activity_airmsg). */
class HistoryItem(
    @JvmField val root: ConstraintLayout,
    @JvmField val adViewContainer: FrameLayout,
    @JvmField val backgroundView: View,
    @JvmField val actionButton: Button,
    @JvmField val actionImageButton: ImageButton,
    @JvmField val backgroundImage: ImageView,
    @JvmField val leftImage: ImageView,
    @JvmField val rightImage: ImageView,
    @JvmField val statusAnimation: LottieAnimationView,
    @JvmField val toggleAnimation: LottieAnimationView,
    @JvmField val contactList: RecyclerView,
    @JvmField val description: TextView,
    @JvmField val title: TextView,
    @JvmField val toolbar: Toolbar
)
