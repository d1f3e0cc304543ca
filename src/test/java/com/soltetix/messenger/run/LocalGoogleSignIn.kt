package com.soltetix.messenger.run

import android.accounts.Account
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.services.drive.DriveScopes
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google sign-in, which needs Play services and can't complete under Robolectric:
 * [signIn] signs in a local account with the drive.appdata scope, stored the way the sign-in screen
 * stores it (call it before the app first asks for the signed-in account); as a Robolectric shadow of
 * GoogleAccountCredential it hands the Drive client a local token instead of asking Play services.
 */
@Implements(GoogleAccountCredential::class)
class LocalGoogleSignIn {

    @Implementation
    fun getToken(): String = "local-token"

    companion object {
        const val ACCOUNT = "local.user@localhost"

        fun signIn(context: Context) {
            val account = GoogleSignInAccount.fromAccountAndScopes(Account(ACCOUNT, "com.google"), Scope(DriveScopes.DRIVE_APPDATA))
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                .requestScopes(Scope(DriveScopes.DRIVE_APPDATA)).build()
            Storage.getInstance(context).saveDefaultGoogleSignInAccount(account, options)
        }
    }
}
