package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.tabs.TabLayout

/**
 * Views of layout activity_main, looked up by MainActivity.onCreate in this constructor order.
 */
class MainBinding(
    val root: ConstraintLayout,
    val bannerContainer: FrameLayout,
    val bannerContainerTabs: FrameLayout,
    val airMsgAnimation: LottieAnimationView,
    val tipCloseButton: ImageButton,
    val coinsButton: ImageButton,
    val giftButton: ImageButton,
    val shareProfileButton: ImageButton,
    val premiumButton: ImageButton,
    val premiumSaleButton: ImageButton,
    val profileGroup: Group,
    val profileImage: ImageView,
    val tipIcon: ImageView,
    val tipContainer: ConstraintLayout,
    val topTabs: TabLayout,
    val bottomTabs: TabLayout,
    val tipText: TextView,
    val tipButton: TextView,
    val toolbar: Toolbar,
    val topShadow: View,
    val profileBadge: View,
    val viewPager: ViewPager
)
