/* Stand-in for Firebase In-App Messaging (com.google.firebase.inappmessaging), which is not served here. */
package com.google.firebase.inappmessaging.display;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks;
import com.google.firebase.inappmessaging.model.InAppMessage;

/**
 * The library's default message display. Without the campaign service there is no message layout
 * to inflate, so a message handed to it is reported in the log and not shown.
 */
public class FirebaseInAppMessagingDisplay {
    public static void a(FirebaseInAppMessagingDisplay display, Activity activity, InAppMessage message,
                         FirebaseInAppMessagingDisplayCallbacks callbacks) {
        Log.i("FIAM.Display", "In-app messaging is not available here; message not shown on " + activity.getLocalClassName());
    }
}
