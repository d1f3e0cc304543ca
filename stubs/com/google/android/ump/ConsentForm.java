/* Stand-in for Google User Messaging Platform consent (com.google.android.ump), which is not served here. */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
