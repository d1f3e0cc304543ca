/*
 * Handles a full-screen ad being dismissed. Mode 0 (interstitial) clears the manager's
 * interstitial ad, always invokes the callback, then loads the next interstitial. Any other mode
 * (rewarded) clears the rewarded ad, invokes the callback only if the manager's rewardEarned flag
 * is set, then loads the next rewarded ad.
 */
package app.ui;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.soltetix.messenger.AppUtils;

import kotlin.jvm.functions.Function0;

public final class AdCloseCallback extends FullScreenContentCallback
{
    public final int mode;
    public final AdManager adManager;
    public final Function0 callback;

    public AdCloseCallback(AdManager adManager, Function0 callback, int mode)
    {
        this.mode = mode;
        this.adManager = adManager;
        this.callback = callback;
    }

    @Override
    public void onAdDismissedFullScreenContent()
    {
        Function0 function0 = callback;
        AdManager manager = adManager;
        switch (mode) {
            case 0: {
                AppUtils.logDebug("AdManager.showInterstitialAd", "Interstitial ad closed");
                manager.interstitialAd = null;
                function0.invoke();
                manager.loadInterstitialAd();
                return;
            }
            default: {
                AppUtils.logDebug("AdManager.showRewardedAd", "Rewarded ad closed");
                manager.rewardedAd = null;
                // When the ad closes without the reward flag set on the manager, the callback is
                // skipped, but the next rewarded ad still loads.
                if (manager.rewardEarned) {
                    function0.invoke();
                }
                manager.loadRewardedAd();
            }
        }
    }
}
