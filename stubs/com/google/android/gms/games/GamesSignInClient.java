/* Stand-in for Play Games Services v2 (com.google.android.gms.games), which is not served here: the player is signed in with a local account and leaderboards are kept on this device. */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** The local account is always signed in. */
public class GamesSignInClient {
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(true));
    }
}
