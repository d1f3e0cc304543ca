package app.dialog

import android.app.Activity
import app.achievement.AchievementPopups
import app.actions.MultiActionReceiver

/**
 * Runs when an achievement or level-up card ends (kind 1 its rewarded ad closed, 2 the card
 * cancelled, 3 declined): popups are released again and the next pending one is shown.
 */
class DialogClickListener(val activity: Activity, val kind: Int) : () -> Unit {
    override fun invoke() {
        MultiActionReceiver.enabled = false
        AchievementPopups.showPendingPopup(activity)
    }
}
