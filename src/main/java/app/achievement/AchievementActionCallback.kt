/*
 * Runs an achievement popup action in one of two modes. In mode 0, if `buildProgressNotification`
 * returns a notification, the code does four things. It sets `MultiActionReceiver.pendingFlag`,
 * plays the reward sound when enabled, preloads a rewarded ad, and rewrites the notification into
 * a level-up message. That message's positive action is a mode-1 instance of this class for the
 * same type. When no notification is built, it falls back to `AchievementPopups.showPendingPopup`.
 * Any other mode opens a Facebook share dialog for the achievement and then shows the rewarded ad.
 */
package app.achievement

import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.widget.ImageButton
import android.widget.TextView
import android.view.View
import app.actions.MultiActionReceiver
import app.dialog.DialogClickListener
import app.ui.DismissClickListener
import app.util.buildProgressNotification
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import java.net.URLEncoder
import java.util.Locale

class AchievementActionCallback(val activity: Activity, val type: Achievement, val mode: Int) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                // A null result from `buildProgressNotification` skips all of the setup below and
                // shows the next pending popup instead.
                buildProgressNotification(activity, type)?.also { notification ->
                    MultiActionReceiver.pendingFlag = true
                    // The reward sound plays only when prefs.isInappSounds.
                    if (AppUtils.getApp(activity).prefs.isInappSounds) {
                        // `MediaPlayer.create` can return null, and `?.apply` then skips playback.
                        // Each player releases itself once playback completes.
                        MediaPlayer.create(activity, R.raw.ringtone_reward)?.apply {
                            setOnCompletionListener { it.release() }
                            start()
                        }
                    }

                    // The ad is loaded now so it is ready by the time the user picks the positive
                    // action.
                    AppUtils.getApp(activity).adManager.loadRewardedAd()

                    (notification.view as View).let { view ->
                        view.findViewById<ImageButton>(R.id.close).let {
                            it.visibility = View.VISIBLE
                            it.setOnClickListener(DismissClickListener(notification, 1))
                        }

                        view.findViewById<TextView>(R.id.title).text = "${activity.getString(R.string.level_up_title)}\n${activity.getString(R.string.g10n_new_achievement)}"
                        view.findViewById<TextView>(R.id.message).text = ""
                        notification.message = activity.getString(R.string.watch_ad_free_title)
                        // Accepting chains into mode 1 with the same type, which shares the
                        // achievement and then shows the rewarded ad.
                        notification.setPositiveAction(AchievementActionCallback(activity, type, 1))
                        notification.setNegativeAction(DialogClickListener(activity, 3))
                    }
                } ?: AchievementPopups.showPendingPopup(activity)
            }
            else -> {
                // The achievement name for the share title comes from the gamification map, keyed
                // by this type.
                val achievement = (AppUtils.getApp(activity).gamification.achievements as LinkedHashMap<*, *>)[type] as Achievement2?
                ShareDialog.show(activity, ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://share.example/achievements/?type=" + type.name.lowercase(Locale.ROOT)
                            + "&title=" + URLEncoder.encode(achievement?.name, "utf-8")))
                    .build())
                // The rewarded ad is requested right after the share dialog is launched, not when
                // sharing finishes.
                AchievementPopups.showRewardsDialog(activity)
            }
        }
    }
}
