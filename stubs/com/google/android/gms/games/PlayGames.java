/* Stand-in for Play Games Services v2 (com.google.android.gms.games), which is not served here: the player is signed in with a local account and leaderboards are kept on this device. */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        PlayGamesSdk.initialize(activity);
        return new GamesSignInClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        PlayGamesSdk.initialize(activity);
        return new LeaderboardsClient(activity.getSharedPreferences("playGamesLeaderboards", 0));
    }
}
