/*
 * On a native ad load failure, clears the manager's loading flag, records the failure under slot
 * 3, then empties the queue of waiting holders, passing each live one a null ad.
 */
package app.ui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.lang.ref.WeakReference

/**
 * Listener for native ad load failures; notifies every waiting ad view holder.
 */
class NativeAdFailureListener(private val adManagerRef: AdManager) : AdListener() {
	override fun onAdFailedToLoad(p_error: LoadAdError) {
		adManagerRef.nativeLoading = false
		val message = p_error.message
		adManagerRef.recordFailure("Native", 3, message)
		while (true) {
			val queuedActions = adManagerRef.queuedActions
			if (queuedActions.isEmpty()) {
				return
			}
			// Entries are weak references, so holders already collected are dropped without being
			// notified.
			val action = queuedActions.removeAt(0).get()
			if (action != null) {
				(action as AdViewHolder).onNativeAdLoaded(null)
			}
		}
	}
}
