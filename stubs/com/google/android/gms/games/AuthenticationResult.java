/* Stand-in for Play Games Services v2 (com.google.android.gms.games), which is not served here: the player is signed in with a local account and leaderboards are kept on this device. */
package com.google.android.gms.games;

public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
