package app.consent

import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError

/**
 * Runs when the consent form closed (or was not needed): ads start once consent allows them, then
 * [callback] gets the form's error, null when there was none.
 */
class ConsentFormListener(val manager: ConsentManager, val callback: (Any?) -> Any?) : ConsentForm.OnConsentFormDismissedListener {
    override fun onConsentFormDismissed(error: FormError?) {
        if (manager.consentInfo.canRequestAds()) {
            manager.initAds()
        }
        callback(error)
    }
}
