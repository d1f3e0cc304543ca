package app.actions

import androidx.lifecycle.Observer
import com.soltetix.messenger.premium.PremiumActivity

/**
 * Watches one rewarded video started from the premium screen. Once the video has granted its
 * reward, the video counts towards the premium week (StartupTask mode 2), with watched being the
 * number of videos counted before this one.
 */
class RewardObserver(val watched: Int, val activity: PremiumActivity) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            StartupTask(watched, activity).invoke()
        }
    }
}
