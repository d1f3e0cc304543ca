package app.ui

import com.google.android.gms.ads.nativead.NativeAd
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import java.lang.ref.WeakReference

/**
 * Callback for native ad loading events
 *
 * A loaded ad goes to the first waiting ad view holder; if none is waiting, it is cached.
 */
class NativeAdListener(private val adManagerRef: AdManager) : NativeAd.OnNativeAdLoadedListener {
	
	/**
	 * Called when native ad successfully loads
	 *
	 * @param p_ad The loaded NativeAd instance
	 */
	override fun onNativeAdLoaded(p_ad: NativeAd) {
		AppUtils.logDebug("AdManager.onNativeAdLoaded", "Received native ad ${p_ad.headline}")
		AppUtils.logEvent(adManagerRef.app, App.AnalyticsEvent.AdEvent, "type", "NativeLoaded")
		adManagerRef.slotStats[3].loadedCount++
		adManagerRef.nativeLoading = false
		// Hands the ad to the first holder still alive; holders already collected are dropped from
		// the queue.
		synchronized(adManagerRef.queuedActions) {
			var found = false
			while (adManagerRef.queuedActions.isNotEmpty() && !found) {
				// Unchecked cast: the queue must hold only weak references to AdViewHolder.
				val viewHolder: WeakReference<Refreshable> = adManagerRef.queuedActions.removeAt(0)
				val viewHolder2 = viewHolder.get() ?: continue
				(viewHolder2 as AdViewHolder).onNativeAdLoaded(p_ad)
				AppUtils.logEvent(adManagerRef.app, App.AnalyticsEvent.AdEvent, "type", "NativeShown")
				adManagerRef.slotStats[3].shownCount++
				found = true
			}
			if (found) {
				// If more holders are waiting, request another ad for them.
				if (adManagerRef.queuedActions.isNotEmpty()) {
					adManagerRef.loadNativeAds()
				}
				return
			}
		}
		synchronized(adManagerRef.queuedCallbacks) {
			val hash = adManagerRef.queuedCallbacks.isEmpty()
			if (hash) {
				// Only when the cache was empty is lastLoadTime pushed 1,800,000 ms (30 min)
				// ahead.
				adManagerRef.lastLoadTime = System.currentTimeMillis() + 1800000
			}
			adManagerRef.queuedCallbacks.add(p_ad)
		}
	}
}
