package databinding

import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout

/** Views of layout activity_settings_avatar. */
class SettingsAvatarBinding(
    val root: ConstraintLayout,
    val layout: FrameLayout,
    val avatarSwitch: SwitchCompat,
    val avatarSwitch1: SwitchCompat,
    val toolbar: Toolbar
)

/** Views of layout activity_settings_notifications. */
class SettingsNotificationsBinding(
    val root: ConstraintLayout,
    val adContainer: FrameLayout,
    val inAppSoundsSwitch: Switch,
    val showSwitch: Switch,
    val soundSwitch: Switch,
    val vibrateSwitch: Switch,
    val channelText: TextView,
    val toolbar: Toolbar
)

/** Views of layout activity_settings_ringtone. */
class SettingsRingtoneBinding(
    val root: ConstraintLayout,
    val layout: FrameLayout,
    val tabLayout: TabLayout,
    val toolbar: Toolbar,
    val pager: ViewPager2
)

/** Views of layout activity_settings_sim. */
class SettingsSimBinding(
    val root: ConstraintLayout,
    val layout: FrameLayout,
    val recyclerView: RecyclerView,
    val toolbar: Toolbar
)
