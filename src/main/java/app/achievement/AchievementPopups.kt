/*
 * Shows pending achievements and level-ups one at a time as a dialog. Pending entries are name
 * strings from `TaggedHolder`. The first entry is removed from the stored comma-joined
 * "achievementsOrLevelUpsPending" before anything is shown. It is then parsed as an `Achievement`
 * name, or failing that a `LevelAchievement` name, to fill the icon, title, message and
 * primary-button callback. Nothing is shown while `MultiActionReceiver.pendingFlag` is set.
 * `showRewardsDialog` hands off to the ad manager.
 */
package app.achievement

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.actions.ChatHostActivity
import app.actions.DismissCallback
import app.actions.MultiActionReceiver
import app.dialog.DialogClickListener
import app.dispatch.BaseDialog
import app.holder.TaggedHolder
import app.wifidirect.PopupClickListener
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import kotlin.jvm.internal.Ref

object AchievementPopups {
    fun showPendingPopup(context: Context) {
        val app = AppUtils.getApp(context)
        // Without a current activity nothing is shown and the pending list is left as is.
        app.currentActivity?.let { host ->
            ((app.gamification.tagged as TaggedHolder).getPendingAchievements()).also { pendingItems ->
                if (pendingItems.isNotEmpty() && MultiActionReceiver.pendingFlag.not()) {
                    pendingItems[0].also { pendingItem ->
                        (app.gamification.tagged as TaggedHolder).getPendingAchievements().also {
                            if (it.contains(pendingItem)) {
                                it.remove(pendingItem)
                                ((app.gamification.tagged as TaggedHolder).value as SharedPreferences).edit().putString("achievementsOrLevelUpsPending", it.joinToString(",")).apply()
                            }
                        }

                        LayoutInflater.from(host).inflate(R.layout.dialog_level_up, null).also { view ->
                            val listener = Ref.ObjectRef<() -> Unit>()
                            try {
                                // `valueOf` throws `IllegalArgumentException` for a name that is
                                // not an `Achievement`, which moves on to the level lookup.
                                Achievement.valueOf(pendingItem).let {
                                    ((app.gamification.achievements as LinkedHashMap<*, *>)[it] as Achievement2?).also { achievement ->
                                        view.findViewById<ImageView>(R.id.levelUpIcon).setImageResource(achievement?.imageResId ?: 0)
                                        view.findViewById<TextView>(R.id.levelUpTitle).text = context.getString(R.string.g10n_new_achievement)
                                        view.findViewById<TextView>(R.id.levelUpMessage).text = achievement?.name ?: ""
                                        listener.element = AchievementActionCallback(host, it, 0)
                                    }
                                }
                            } catch (e: IllegalArgumentException) {
                                try {
                                    LevelAchievement.valueOf(pendingItem).also {
                                        // The icon id is the `g10n_level1` drawable id plus the
                                        // ordinal minus 1, so ordinal 1 gives `g10n_level1`
                                        // itself. The message id is `R.string.g10n_level1` plus
                                        // the ordinal. Both rely on consecutive resource ids.
                                        view.findViewById<ImageView>(R.id.levelUpIcon).setImageResource(context.resources.getIdentifier("g10n_level1", "drawable", context.packageName) + it.ordinal - 1)
                                        view.findViewById<TextView>(R.id.levelUpTitle).text = context.getString(R.string.level_up_message)
                                        view.findViewById<TextView>(R.id.levelUpMessage).text = context.getString(R.string.g10n_level1 + it.ordinal)
                                        listener.element = LevelActionCallback(host, it, 0)
                                    }
                                } catch (e: IllegalArgumentException) {
                                    // Neither an achievement nor a level: drop it and try the next pending entry
                                    showPendingPopup(context)
                                    return
                                }
                            }

                            if (host is ChatHostActivity) {
                                // Chat hosts have `chatMode` reset to 0 before the dialog appears.
                                host.chatMode = 0
                            }

                            // This one flag object, starting as true, is handed to both the
                            // dismiss callback and the primary-button listener.
                            val pendingDismiss = Ref.BooleanRef()
                            pendingDismiss.element = true
                            AppUtils.getApp(host).adManager.loadRewardedAd()
                            val dialog = BaseDialog(null).show(view, false, DismissCallback(12, pendingDismiss, host))
                            // `listener` was filled above with either the achievement or the level
                            // callback in mode 0, and the primary button runs it.
                            view.findViewById<Button>(R.id.primary).setOnClickListener(PopupClickListener(pendingDismiss, 4, dialog, listener))
                            view.findViewById<Button>(R.id.secondary).setOnClickListener(DialogDismissListener(dialog, 0))
                        }
                    }
                }
            }
        }
    }

    fun showRewardsDialog(activity: Activity) {
        // `DialogClickListener` with code 1 is the callback given to the rewarded ad.
        AppUtils.getApp(activity).adManager.showRewardedAd(activity, DialogClickListener(activity, 1))
    }
}
