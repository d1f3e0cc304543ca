/*
 * A single View.OnClickListener serves seven kinds of click target. The constructor stores a
 * position, a kind and a target, and onClick switches on kind, casts target to the matching type
 * and passes the position on. Instances share no state, so each caller must pair a kind with a
 * target of the right class. The emoji branch also keeps the recent-emoji list in the adapter's
 * settings up to date and sends a local broadcast saying whether that list changed.
 */
package app.chat.ui

import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import app.actions.EmojiSettings
import app.actions.RewardObserver
import app.emoji.picker.EmojiGridAdapter
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.chat.WallpaperPreviewActivity
import com.soltetix.messenger.lock.CalculatorOnboardingActivity
import com.soltetix.messenger.main.ProfileActivity
import com.soltetix.messenger.main.SettingsWallpaperActivity
import com.soltetix.messenger.premium.PremiumActivity

class ClickHandler : View.OnClickListener {

    val position: Int
    /**
     * Chooses the onClick branch and so the type target is cast to: 0 ColorSwatchHolder, 1
     * ChatVoiceFragment, 2 EmojiGridAdapter, 3 CalculatorOnboardingActivity, 4 ProfileActivity, 5
     * SettingsWallpaperActivity, 6 PremiumActivity. A mismatched target throws ClassCastException
     * on click, and any other kind throws UnsupportedOperationException.
     */
    val kind: Int
    val target: Any

    constructor(position: Int, kind: Int, target: Any) : super() {
        this.position = position
        this.kind = kind
        this.target = target
    }

    /**
     * Shortcut for the onboarding pager buttons that fixes kind at 3.
     */
    constructor(position: Int, activity: CalculatorOnboardingActivity) : super() {
        this.position = position
        this.kind = 3 // target = activity
        this.target = activity
    }

    override fun onClick(view: View) {
        val str: String?
        var flag: Boolean
        val con = this.position
        when (this.kind) {
            0 -> {
                (this.target as ColorSwatchHolder).onItemClick(con)
            }

            1 -> {
                val chatVoiceFragment = this.target as ChatVoiceFragment
                chatVoiceFragment.snapToPreset(con)
            }

            2 -> {
                val emojiGridAdapter = this.target as EmojiGridAdapter
                // A null items list gives no emoji, so nothing is broadcast.
                str = if (emojiGridAdapter.items != null) emojiGridAdapter.items!![con] as String? else null
                if (str != null) {
                    val localBroadcastManager = LocalBroadcastManager.getInstance(view.context)
                    val putExtra =
                        Intent("com.soltetix.messenger.emoji.ACTION_EMOJI").putExtra(
                            "com.soltetix.messenger.emoji.EXTRA_EMOJI",
                            str
                        )
                    // flag becomes the recent-changed extra and stays true only when the emoji is
                    // moved to the front of the recent list.
                    flag = true
                    // This test amounts to emojiType != 0. For type 0 the recent list is left
                    // alone and the broadcast reports no change.
                    if (emojiGridAdapter.emojiType == null || emojiGridAdapter.emojiType != null && emojiGridAdapter.emojiType != 0) {
                        val emojiSettings: EmojiSettings = emojiGridAdapter.emojiSettings
                        val list = emojiSettings.recentlyUsedEmoji
                        // An emoji already at index 0 needs no reorder or save. Otherwise it is
                        // removed from wherever it is and reinserted at the front, so [a, b, c]
                        // with c clicked becomes [c, a, b].
                        if (!(list.indexOf(str) == 0)) {
                            list.remove(str)
                            list.add(0, str)
                            // Caps the list at 32 entries by dropping from the tail, so the least
                            // recent emoji falls off.
                            while (list.size > 32) {
                                list.removeAt(32)
                            }
                            // Persists the list as one comma-joined string; apply() writes
                            // asynchronously.
                            val internalStorage = emojiSettings.prefs
                            internalStorage.edit()
                                .putString("recentlyUsedEmoji", list.joinToString(","))
                                .apply()
                        } else {
                            flag = false
                        }
                    } else {
                        flag = false
                    }
                    // The broadcast goes out for every non-null emoji, whether or not the list
                    // changed.
                    localBroadcastManager.sendBroadcast(
                        putExtra.putExtra(
                            "com.soltetix.messenger.emoji.EXTRA_RECENT_CHANGED",
                            flag
                        )
                    )

                }
            }

            3 -> {
                val calculatorOnboardingActivity: CalculatorOnboardingActivity = this.target as CalculatorOnboardingActivity
                // Positions 0 and 1 move the pager forward one page with smooth scrolling;
                // position 2 or higher closes the onboarding.
                if (con < 2) {
                    val viewPager = calculatorOnboardingActivity.binding.pager as ViewPager
                    val currentItem = viewPager.currentItem + 1
                    viewPager.setCurrentItem(currentItem, true)
                } else {
                    calculatorOnboardingActivity.finish()
                    // Zero for both animation resources suppresses the exit transition.
                    calculatorOnboardingActivity.overridePendingTransition(0, 0)
                }
            }

            4 -> {
                val profileActivity = this.target as ProfileActivity
                // The remainder wraps the position into the avatar range, so position 7 with 5
                // avatars snaps to 2. avatarCount must be non-zero.
                profileActivity.snapAvatarToCenter(con % profileActivity.avatarCount)
            }

            5 -> {
                val settingsWallpaperActivity: SettingsWallpaperActivity = this.target as SettingsWallpaperActivity
                // A null number is sent as an empty string.
                val phoneNumber = settingsWallpaperActivity.number ?: ""
                // Request code 1 identifies this preview's result when it returns to the settings
                // activity.
                settingsWallpaperActivity.startActivityForResult(
                    Intent(settingsWallpaperActivity, WallpaperPreviewActivity::class.java)
                        .putExtra("com.soltetix.messenger.chat.EXTRA_PHONE_NUMBER", phoneNumber)
                        .putExtra("com.soltetix.messenger.chat.EXTRA_WALLPAPER_INDEX", con), 1
                )
            }

            6 -> {
                val params = arrayOf<String>()
                val premiumActivity = this.target as PremiumActivity
                AppUtils.logEvent(premiumActivity, App.AnalyticsEvent.PremiumRewardedWatched, *params)
                // The observer is bound to this position and to the activity, which is also passed
                // as the owner.
                premiumActivity.rewardState().observe(premiumActivity, RewardObserver(con, premiumActivity))
            }

            else -> {
                throw UnsupportedOperationException("Giphy GPHEmojiDrawer's own click step: library internals")
            }
        }
    }
}
