/*
 * Holds the views of the profile screen's layout, each looked up by id from root once, when the
 * binding is built, so later reads are plain field accesses. inflate builds root from
 * activity_profile without a parent and leaves it unattached for the caller to place.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.soltetix.messenger.R

/**
 * Views of layout activity_profile. The rows keep the names ProfileActivity gives them; what a
 * row does is the ProfileClickListener code it gets there (its label says so).
 */
class ProfileBinding(val root: View) {
    /**
     * Lookups run in declaration order during construction. An id missing from root, or a view of
     * another type than declared, makes the constructor throw, so the layout and this binding must
     * change together.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val contentView: FrameLayout = root.findViewById(R.id.contentView)
    val profileName: TextView = root.findViewById(R.id.profileName)
    val cameraButton: View = root.findViewById(R.id.cameraButton)
    val avatarList: RecyclerView = root.findViewById(R.id.avatarList)
    val downloadContainer: View = root.findViewById(R.id.downloadContainer)
    val statsSentText: TextView = root.findViewById(R.id.statsSentText)
    val statsReceivedText: TextView = root.findViewById(R.id.statsReceivedText)
    val contactsItem: TextView = root.findViewById(R.id.contactsItem)
    val shortcutPager: ViewPager = root.findViewById(R.id.shortcutPager)
    val shortcutList: RecyclerView = root.findViewById(R.id.shortcutList)
    val shortcutsContainer: LinearLayout = root.findViewById(R.id.shortcutsContainer)
    val legacyView: View = root.findViewById(R.id.legacyView)
    val premiumButton: View = root.findViewById(R.id.premiumButton)
    val passcodeItem: View = root.findViewById(R.id.passcodeItem)
    /**
     * The switch rows are declared as SwitchCompat, which is unrelated to android.widget.Switch,
     * so a layout that uses a plain Switch here fails the cast at construction.
     */
    val quickReplySwitch: SwitchCompat = root.findViewById(R.id.quickReplySwitch)
    val phoneQuickReplySwitch: SwitchCompat = root.findViewById(R.id.phoneQuickReplySwitch)
    val soundItem: View = root.findViewById(R.id.soundItem)
    val deliverySwitch: SwitchCompat = root.findViewById(R.id.deliverySwitch)
    val lockItem: View = root.findViewById(R.id.lockItem)
    val premiumBadge: View = root.findViewById(R.id.premiumBadge)
    val supportItem: View = root.findViewById(R.id.supportItem)
    val backupItem: View = root.findViewById(R.id.backupItem)
    val sharingItem: View = root.findViewById(R.id.sharingItem)
    val telegramSwitch: SwitchCompat = root.findViewById(R.id.telegramSwitch)
    val statusItem: View = root.findViewById(R.id.statusItem)
    val wallpaperItem: View = root.findViewById(R.id.wallpaperItem)
    val shareItem: View = root.findViewById(R.id.shareItem)
    val helpItem: View = root.findViewById(R.id.helpItem)
    val aboutItem: View = root.findViewById(R.id.aboutItem)
    val bubbleItem: View = root.findViewById(R.id.bubbleItem)
    val chatHeadSwitch: SwitchCompat = root.findViewById(R.id.chatHeadSwitch)
    val themeItem: View = root.findViewById(R.id.themeItem)
    val walletItem: View = root.findViewById(R.id.walletItem)
    val coinsItem: View = root.findViewById(R.id.coinsItem)
    val accountsItem: View = root.findViewById(R.id.accountsItem)
    val languageItem: View = root.findViewById(R.id.languageItem)
    val quietItem: View = root.findViewById(R.id.quietItem)
    val persistentSwitch: SwitchCompat = root.findViewById(R.id.persistentSwitch)
    val darkModeItem: View = root.findViewById(R.id.darkModeItem)
    val nightModeItem: View = root.findViewById(R.id.nightModeItem)
    val inviteItem: View = root.findViewById(R.id.inviteItem)
    val termsItem: View = root.findViewById(R.id.termsItem)
    val privacyItem: View = root.findViewById(R.id.privacyItem)
    val logoutItem: View = root.findViewById(R.id.logoutItem)
    val feedbackItem: View = root.findViewById(R.id.feedbackItem)

    /**
     * The constructor also accepts a root inflated elsewhere, provided it holds every id above.
     */
    companion object {
        // JvmStatic lets Java callers write ProfileBinding.inflate without going through
        // Companion.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ProfileBinding =
            ProfileBinding(inflater.inflate(R.layout.activity_profile, null, false))
    }
}
