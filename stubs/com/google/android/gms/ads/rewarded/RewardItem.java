/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here: no ad is ever loaded. */
package com.google.android.gms.ads.rewarded;

/** The reward a rewarded ad grants; never granted here, as no rewarded ad loads. */
public interface RewardItem {
}
