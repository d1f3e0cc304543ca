/* Stand-in for Firebase In-App Messaging (com.google.firebase.inappmessaging), which is not served here. */
package com.google.firebase.inappmessaging.internal;

/** Logs engagement metrics of in-app messages. */
public class MetricsLoggerClient {
    /** Where the encoded metrics records go. */
    public interface EngagementMetricsLoggerInterface {
        void logEvent(byte[] bytes);
    }
}
