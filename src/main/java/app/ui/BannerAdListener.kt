package app.ui

import android.os.Handler
import android.os.Looper
import app.dispatch.ActionRunnable
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils

/**
 * Callback for banner ad loading events
 *
 * @param adManagerRef Reference to the AdManager for state management and analytics
 * @param adViewRef Reference to the AdView for displaying the ad
 */
class BannerAdListener(private val adManagerRef: AdManager, private val adViewRef: AdView) : AdListener() {
	
	/**
	 * Called when banner ad fails to load
	 *
	 * @param p_error The error details about the load failure
	 */
	override fun onAdFailedToLoad(p_error: LoadAdError) {
		adManagerRef.bannerLoading = false
		// The load time is stamped on both failure and success.
		adManagerRef.bannerLoadTime = System.currentTimeMillis()
		val message = p_error.message
		// Slot 0 is the banner entry.
		adManagerRef.recordFailure("Banner", 0, message)
		// Posted to the main looper rather than run inside the listener.
		Handler(Looper.getMainLooper()).post(ViewRemover(adManagerRef, 1))
	}
	
	/**
	 * Called when banner ad successfully loads
	 */
	override fun onAdLoaded() {
		adManagerRef.bannerLoading = false
		adManagerRef.bannerLoadTime = System.currentTimeMillis()
		AppUtils.logDebug("AdManager.loadBannerAd", "Banner ad loaded")
		AppUtils.logEvent(adManagerRef.app, App.AnalyticsEvent.AdEvent, "type", "BannerLoaded")
		adManagerRef.slotStats[0].loadedCount++
		Handler(Looper.getMainLooper()).post(ActionRunnable(26, adManagerRef, adViewRef))
	}
}
