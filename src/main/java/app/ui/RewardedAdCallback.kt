package app.ui

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils

/**
 * Callback for rewarded ad loading events
 *
 * @param adManagerRef Reference to the AdManager for state management and analytics
 */
class RewardedAdCallback(private val adManagerRef: AdManager) : RewardedAdLoadCallback() {
	
	/**
	 * Called when rewarded ad fails to load
	 *
	 * @param p_error The error details about the load failure
	 */
	override fun onAdFailedToLoad(p_error: LoadAdError) {
		val message = p_error.message
		// Slot 2 is the rewarded entry.
		adManagerRef.recordFailure("Rewarded", 2, message)
		// On failure, any previously held ad is dropped.
		adManagerRef.rewardedAd = null
		adManagerRef.rewardedLoading = false
	}
	
	/**
	 * Called when rewarded ad successfully loads
	 *
	 * @param p_ad The loaded RewardedAd instance ready to be displayed
	 */
	override fun onAdLoaded(p_ad: RewardedAd) {
		AppUtils.logDebug("AdManager.loadRewardedAd", "Rewarded ad loaded")
		AppUtils.logEvent(adManagerRef.app, App.AnalyticsEvent.AdEvent, "type", "RewardedLoaded")
		adManagerRef.slotStats[2].loadedCount++
		adManagerRef.rewardedLoading = false
		// Stored after the loading flag is cleared; AdTimeoutRunnable checks both values.
		adManagerRef.rewardedAd = p_ad
		
	}
}
