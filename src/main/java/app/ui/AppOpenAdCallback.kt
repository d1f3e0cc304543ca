package app.ui

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils

/**
 * Callback for app-open ad loading events
 *
 * @param adManagerRef Reference to the AdManager for caching the ad and managing state
 */
class AppOpenAdCallback(private val adManagerRef: AdManager) : AppOpenAd.AppOpenAdLoadCallback() {
	
	/**
	 * Called when app-open ad fails to load
	 *
	 * @param p_error The error details about the load failure
	 */
	override fun onAdFailedToLoad(p_error: LoadAdError) {
		AppUtils.logDebug("AdManager.loadAppOpenAd", "App-open ad failed to load $p_error")
		val message = p_error.message
		// Slot 4 is the app-open entry in slotStats.
		adManagerRef.recordFailure("AppOpen", 4, message)
		adManagerRef.appOpenLoading = false
		adManagerRef.appOpenAd = null
		// The pending callback runs even on failure so the waiter can continue; both pending
		// fields are then cleared.
		val callback = adManagerRef.pendingAppOpenCallback
		callback?.invoke()
		adManagerRef.pendingAppOpenCallback = null
		adManagerRef.pendingSplash = null
	}
	
	/**
	 * Called when app-open ad successfully loads
	 *
	 * @param p_ad The loaded AppOpenAd instance ready to be displayed
	 */
	override fun onAdLoaded(p_ad: AppOpenAd) {
		AppUtils.logDebug("AdManager.loadAppOpenAd", "App-open ad loaded")
		AppUtils.logEvent(adManagerRef.app, App.AnalyticsEvent.AdEvent, "type", "AppOpenLoaded")
		adManagerRef.slotStats[4].loadedCount++
		adManagerRef.appOpenLoading = false
		adManagerRef.appOpenAd = p_ad
		val callback = adManagerRef.pendingAppOpenCallback
		val splashScreen = adManagerRef.pendingSplash
		if (callback != null || splashScreen != null) {
			// Cleared first so a later load cannot show the ad again or rerun this callback.
			adManagerRef.pendingAppOpenCallback = null
			adManagerRef.pendingSplash = null
			// Show the ad right away if the splash screen is still waiting for it
			if (callback != null && splashScreen != null && !splashScreen.isFinishing) {
				adManagerRef.showAppOpenAd(splashScreen, callback)
				return
			}
			callback?.invoke()
		}
	}
}
