package app.ui

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import app.media.MultiTypeHolder
import com.soltetix.messenger.R
import kotlin.jvm.internal.Ref

/**
 * Runnable that waits for a rewarded ad: it shows the ad once loaded, shows a
 * "not available" dialog if loading ended without an ad, and dismisses the
 * progress dialog if the wait times out
 *
 * @param adLoaded Flag that stops the wait when set
 * @param startStamp Timestamp when ad loading started, used to calculate timeout
 * @param multiHolder Reference to the MultiTypeHolder containing the dialog of the progress dialog
 * @param adManager Reference to the AdManager for checking ad loading state
 * @param activity Context for displaying dialogs
 * @param dismiss Callback passed on when the rewarded ad is shown
 * @param runnable Reference to this runnable, reposted while the ad is still loading
 */
class AdTimeoutRunnable(
	val adLoaded: Ref.BooleanRef,
	val startStamp: Long,
	val multiHolder: MultiTypeHolder,
	val adManager: AdManager,
	val activity: Activity,
	val dismiss: () -> Unit,
	val runnable: Ref.ObjectRef<Runnable>) : Runnable {
	override fun run() {
		// The ad was already handled elsewhere; stop without touching any dialog.
		if (adLoaded.element) return
		val now = System.currentTimeMillis()
		val startTime = startStamp
		// 30 s cap measured from startStamp. Because this check comes first, an ad arriving after
		// the cap is not shown.
		val adTimeout = (now - startTime >= 30000L)
		if (adTimeout) {
			(multiHolder.secondary as Dialog?)?.dismiss()
			return
		}
		if (!adManager.rewardedLoading && adManager.rewardedAd != null) {
			(multiHolder.secondary as Dialog?)?.dismiss()
			adManager.showRewardedAd(activity, dismiss)
			return
		}
		if (adManager.rewardedLoading) {
			// Polls once per second through the shared reference until loading ends or the cap is
			// hit.
			Handler(Looper.getMainLooper()).postDelayed(runnable.element, 1000L)
			return
		}
		// Loading ended with no ad: replace the progress dialog with a "not available" dialog.
		(multiHolder.secondary as Dialog?)?.dismiss()
		val title = activity.getString(R.string.ad_not_available_title)
		val message = activity.getString(R.string.ad_not_available_message)
		val multiHolder2 = MultiTypeHolder(activity, 0, title, message)
		multiHolder2.setupCloseButton(null)
		val okButton = activity.getString(R.string.button_ok)
		multiHolder2.setupButtonWithIcon(okButton, 0) {
			dismiss()
		}
		multiHolder2.showAlert()
		return

	}
}
