/* Stand-in for the AdMob mediation adapter of the Google Mobile Ads SDK, which is not served here. It is
   the network every ad request goes to; the ad service is not on this machine, so it loads no ad and
   reports the failure, on the main thread, as the SDK reports a request that found no ad. */
package com.google.ads.mediation.admob;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import java.util.function.Consumer;

public final class AdMobAdapter {
    /** AdRequest.ERROR_CODE_NO_FILL */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdMobAdapter() {
    }

    public static void loadAd(String adUnitId, AdRequest request, Consumer<LoadAdError> onFailed) {
        LoadAdError error = new LoadAdError(ERROR_CODE_NO_FILL,
            "No ad for " + adUnitId + ": the ad service is not available on this device", "com.google.android.gms.ads");
        new Handler(Looper.getMainLooper()).post(() -> onFailed.accept(error));
    }
}
