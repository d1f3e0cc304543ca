/*
 * Receives the ad SDK's initialization-complete notification and does nothing with it; the status
 * is never read.
 */
package app.ui

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

class AdInitListener : OnInitializationCompleteListener {
	override fun onInitializationComplete(status: InitializationStatus) {
		
	}
}
