/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here: no ad is ever loaded. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() { return height; }

    /** An anchored adaptive banner spans the given width (dp): 50 dp high on phones, 90 dp from a 728 dp width on. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, width >= 728 ? 90 : 50);
    }
}
