/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here: no ad is ever loaded. */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
