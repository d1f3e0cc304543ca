package app.common

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.utils.NoInternetView

/** Views of the sticker set screen (activity_sticker_set). */
class StickerSetBinding(
    val root: ConstraintLayout,
    val adContainer: FrameLayout,
    val secondaryButton: Button,
    val actionButton: Button,
    val iconView: ImageView,
    val progressBar: ProgressBar,
    val stickersView: RecyclerView,
    val scrollView: NestedScrollView,
    val priceView: TextView,
    val copyrightView: TextView,
    val statusView: TextView,
    val titleView: TextView,
    val toolbar: Toolbar,
    val noInternetView: NoInternetView
)
