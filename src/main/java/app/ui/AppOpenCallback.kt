/*
 * Full-screen callback for a shown app-open ad. On dismissal or a failed show, it drops the held
 * ad, requests the next one and runs the continuation. On display, it counts a show in slot 4.
 */
package app.ui

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils.logEvent

internal class AppOpenCallback(
    val manager: AdManager,
    val onDone: () -> Unit
) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        // Clearing the ad first is required, because loadAppOpenAd returns early while an ad is
        // still held.
        manager.appOpenAd = null
        manager.loadAppOpenAd()
        onDone.invoke()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        manager.appOpenAd = null
        manager.loadAppOpenAd()
        onDone.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        logEvent(manager.app, App.AnalyticsEvent.AdEvent, "type", "AppOpenShown")
        manager.slotStats[4].shownCount++
    }
}
