/*
 * Runs a level-up action in one of two modes. Mode 0 sets `MultiActionReceiver.pendingFlag`, plays
 * the reward sound when enabled and preloads a rewarded ad. It then shows a confetti alert with
 * the large level image and text, whose button runs a mode-1 instance for the same level. Any
 * other mode shares a level link on Facebook and then shows the rewarded ad.
 */
package app.achievement

import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import app.actions.MultiActionReceiver
import app.dialog.DialogClickListener
import app.media.MultiTypeHolder
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import java.net.URLEncoder
import java.util.Locale

class LevelActionCallback(val activity: Activity, val level: LevelAchievement, val mode: Int) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                MultiActionReceiver.pendingFlag = true
                if (AppUtils.getApp(activity).prefs.isInappSounds) {
                    // The player releases itself when playback completes.
                    MediaPlayer.create(activity, R.raw.ringtone_reward).apply { setOnCompletionListener { it.release() }; start() }
                }

                AppUtils.getApp(activity).adManager.loadRewardedAd()

                // The image id is `g10n_level_big1` plus the ordinal minus 1, and the message adds
                // the string at `g10n_level1` plus the ordinal. Both rely on consecutive resource
                // ids.
                MultiTypeHolder(activity,
                    activity.resources.getIdentifier("g10n_level_big1", "drawable", activity.packageName) + level.ordinal - 1,
                    activity.getString(R.string.g10n_level_up_title),
                    activity.getString(R.string.level_up_message) + "\n" + activity.getString(R.string.g10n_level1 + level.ordinal)).also {
                    it.resetColors()
                    it.setupCloseButton(null)
                    // The button labelled with `watch_ad_free_title` uses the close icon and leads
                    // to sharing and the rewarded ad.
                    it.setupButtonWithIcon(activity.getString(R.string.watch_ad_free_title), R.drawable.close,
                        LevelActionCallback(activity, level, 1)
                    )
                    it.showConfetti()
                    // Cancelling the alert goes to `DialogClickListener` code 2 instead of the
                    // share path.
                    it.showAlert(onCancel = DialogClickListener(activity, 2))
                }
            }
            else -> {
                ShareDialog.show(activity, ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://share.example/achievements/?type=" + level.name.lowercase(Locale.ROOT)
                            + "&title=" + URLEncoder.encode(activity.getString(R.string.g10n_level1 + level.ordinal), "utf-8")))
                    .build())
                AchievementPopups.showRewardsDialog(activity)
            }
        }
    }
}
