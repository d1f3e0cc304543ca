/*
 * Handles the consent form closing. An error is logged with its code and message, while a clean
 * dismissal starts ad initialization on the AdManager. In both cases the optional callback then
 * receives the error, or null on success.
 */
package app.ui;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.soltetix.messenger.AppUtils;

import app.actions.ActionHandler;

public final class ConsentDismissListener implements ConsentForm.OnConsentFormDismissedListener
{
    public final AdManager adManager;
    public final ActionHandler callback;

    public ConsentDismissListener(AdManager manager, ActionHandler callback)
    {
        this.adManager = manager;
        this.callback = callback;
    }

    @Override
    public void onConsentFormDismissed(FormError formError)
    {
        if (formError != null) {
            AppUtils.logDebug("AdManager.checkConsent.loadAndShowConsentFormIfRequired", "Failed with " + formError.getErrorCode() + ": " + formError.getMessage());
        } else {
            adManager.initAds();
        }

        // A null callback is allowed and is simply skipped.
        if (callback != null) {
            callback.invoke(formError);
        }
    }
}
