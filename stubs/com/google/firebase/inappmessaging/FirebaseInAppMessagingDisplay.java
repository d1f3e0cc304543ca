/* Stand-in for Firebase In-App Messaging (com.google.firebase.inappmessaging), which is not served here. */
package com.google.firebase.inappmessaging;

import com.google.firebase.inappmessaging.model.InAppMessage;

/** A component that shows in-app messages. There is no campaign server here, so no message is ever delivered to it. */
public interface FirebaseInAppMessagingDisplay {
    void displayMessage(InAppMessage inAppMessage, FirebaseInAppMessagingDisplayCallbacks callbacks);
}
