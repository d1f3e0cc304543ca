/* Stand-in for Firebase In-App Messaging (com.google.firebase.inappmessaging), which is not served here. */
package com.google.firebase.inappmessaging.internal.injection.modules;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;

/** The library's engagement-metrics transport: metrics are sent as raw bytes over a datatransport Transport. */
public final class TransportClientModule {
    private TransportClientModule() {
    }

    /** Sends one metrics record over the transport. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void a(Transport transport, byte[] bytes) {
        transport.send(Event.ofData(bytes));
    }

    /** The transport's payload transformer: the record is already encoded, so its bytes go as they are. */
    public static byte[] b(byte[] bytes) {
        return bytes;
    }
}
