/* Stand-in for Firebase In-App Messaging (com.google.firebase.inappmessaging), which is not served here. */
package com.google.firebase.inappmessaging;

/** What a display reports back about a shown message. */
public interface FirebaseInAppMessagingDisplayCallbacks {
}
