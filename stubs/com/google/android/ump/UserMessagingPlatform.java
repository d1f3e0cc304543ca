/* Stand-in for Google User Messaging Platform consent (com.google.android.ump), which is not served here. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * There is no consent server or form on this machine. An update of the consent information finds that
 * no consent form is required (as for a user outside the regions that need one) and records it in the
 * app's preferences, as the library keeps its state; ads may be requested from then on. Until an update
 * has run, ads may not be requested and showing the form reports an error.
 */
public final class UserMessagingPlatform {
    private static final String PREFS = "com.google.android.ump";
    private static final String KEY_UPDATED = "consentInfoUpdated";

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new StoredConsentInformation(context.getApplicationContext());
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        boolean updated = prefs(activity).getBoolean(KEY_UPDATED, false);
        FormError error = updated ? null : new FormError(1, "Consent information has not been updated");
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(error));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static final class StoredConsentInformation implements ConsentInformation {
        private final Context context;

        StoredConsentInformation(Context context) {
            this.context = context;
        }

        @Override
        public boolean canRequestAds() {
            return prefs(context).getBoolean(KEY_UPDATED, false);
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            prefs(context).edit().putBoolean(KEY_UPDATED, true).apply();
            new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
        }
    }
}
