package app.ui

import com.google.android.gms.ads.nativead.NativeAd

/**
 * An ad row that the ad manager feeds: loadAd asks for an ad, and onNativeAdLoaded receives the
 * native ad, or null when the row is to show one of the app's own promotions.
 */
interface Refreshable {
    fun loadAd()

    fun onNativeAdLoaded(ad: NativeAd?)
}
