/*
 * Adapts a PlatformServiceClient completion callback to LoginManager.c. It passes the four values
 * captured at construction together with the result bundle.
 */
package app.chat.ui;

import android.os.Bundle;

import com.facebook.LoginStatusCallback;
import com.facebook.internal.PlatformServiceClient;
import com.facebook.login.LoginLogger;
import com.facebook.login.LoginManager;

public final class LoginCompletedListener implements PlatformServiceClient.CompletedListener {
    public final Object logger;
    public final Object redirectUri;
    public final Object requestId;
    public final Object statusCallback;

    /**
     * The constructor's argument order is requestId, logger, statusCallback, redirectUri, which
     * differs from the field order.
     */
    public LoginCompletedListener(Object str, Object obj, Object obj2, Object str2) {
        this.requestId = str;
        this.logger = obj;
        this.statusCallback = obj2;
        this.redirectUri = str2;
    }

    @Override // com.facebook.internal.PlatformServiceClient.CompletedListener
    public void completed(Bundle bundle) {
        // The fields are typed as Object and cast only here, so a value of the wrong type fails
        // with ClassCastException only when completion arrives.
        LoginManager.c((String) this.requestId, (LoginLogger) this.logger, (LoginStatusCallback) this.statusCallback, (String) this.redirectUri, bundle);
    }
}
