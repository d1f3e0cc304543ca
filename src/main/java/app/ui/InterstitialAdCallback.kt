package app.ui

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils

/**
 * Callback for interstitial ad loading events
 *
 * @param adManagerRef Reference to the AdManager for state management and analytics
 */
class InterstitialAdCallback(private val adManagerRef: AdManager) : InterstitialAdLoadCallback() {
	
	/**
	 * Called when interstitial ad fails to load
	 *
	 * @param p_error The error details about the load failure
	 */
	override fun onAdFailedToLoad(p_error: LoadAdError) {
		val message = p_error.message
		// Slot 1 is the interstitial entry.
		adManagerRef.recordFailure("Interstitial", 1, message)
		// On failure, any previously held ad is dropped.
		adManagerRef.interstitialAd = null
		adManagerRef.interstitialLoading = false
	}
	
	/**
	 * Called when interstitial ad successfully loads
	 *
	 * @param p_ad The loaded InterstitialAd instance ready to be displayed
	 */
	override fun onAdLoaded(p_ad: InterstitialAd) {
		AppUtils.logDebug("AdManager.loadInterstitialAd", "Interstitial ad loaded")
		AppUtils.logEvent(adManagerRef.app, App.AnalyticsEvent.AdEvent, "type", "InterstitialLoaded")
		adManagerRef.slotStats[1].loadedCount++
		adManagerRef.interstitialAd = p_ad
		adManagerRef.interstitialLoading = false
	}
}
