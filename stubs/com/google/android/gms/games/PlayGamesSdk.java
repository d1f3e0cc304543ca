/* Stand-in for Play Games Services v2 (com.google.android.gms.games), which is not served here: the player is signed in with a local account and leaderboards are kept on this device. */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static Context context;

    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        PlayGamesSdk.context = context.getApplicationContext();
    }
}
