package com.soltetix.messenger.run

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.UUID

/**
 * Stand-in for the Firebase Cloud Messaging token, which comes from Play services and Firebase's servers
 * and never arrives under Robolectric: as a Robolectric shadow of FirebaseMessaging, getToken() answers at
 * once with [TOKEN], a token made on this machine once per process.
 */
@Implements(FirebaseMessaging::class)
class LocalMessagingToken {

    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(TOKEN)

    companion object {
        val TOKEN: String = UUID.randomUUID().toString()
    }
}
