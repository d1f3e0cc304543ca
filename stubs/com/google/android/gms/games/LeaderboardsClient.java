/* Stand-in for Play Games Services v2 (com.google.android.gms.games), which is not served here: the player is signed in with a local account and leaderboards are kept on this device. */
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** The local player's best score per leaderboard id, stored in shared preferences. */
public class LeaderboardsClient {
    private final SharedPreferences store;

    LeaderboardsClient(SharedPreferences store) {
        this.store = store;
    }

    /** Keeps the higher of the stored and the submitted score, as a leaderboard does. */
    public void submitScore(String leaderboardId, long score) {
        if (score > store.getLong(leaderboardId, Long.MIN_VALUE)) {
            store.edit().putLong(leaderboardId, score).apply();
        }
    }

    /** Time span and collection are ignored: there is only the local player. No score gives null data. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        LeaderboardScore score = store.contains(leaderboardId) ? new LeaderboardScore(store.getLong(leaderboardId, 0L)) : null;
        return Tasks.forResult(new AnnotatedData<>(score));
    }

    /** There is no leaderboard screen on this device. */
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forException(new ApiException(new Status(17, "Play Games is not available")));
    }
}
