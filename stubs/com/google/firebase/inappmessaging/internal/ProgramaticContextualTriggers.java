/* Stand-in for Firebase In-App Messaging (com.google.firebase.inappmessaging), which is not served here. */
package com.google.firebase.inappmessaging.internal;

/** The app's programmatic triggers of in-app messages: each trigger goes to the one listener. */
public class ProgramaticContextualTriggers {
    private Listener listener;

    public interface Listener {
        void onEventTrigger(String trigger);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
