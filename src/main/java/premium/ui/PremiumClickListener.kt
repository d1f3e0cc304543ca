/*
 * Handles clicks on the premium screen. Type 0 acts as back, and any other type starts a purchase
 * for the ProductDetails stored in the clicked view's tag. With no network a dialog is shown
 * instead. A view whose tag is not ProductDetails does nothing.
 */
package premium.ui

import android.view.View
import app.actions.MessengerCallback
import app.wifidirect.CallbackDispatcher
import com.android.billingclient.api.ProductDetails
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.premium.PremiumActivity

class PremiumClickListener(val type: Int, val activity: PremiumActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        when (type) {
            0 -> {
                activity.onBackPressed()
            }
            else -> {
                if (!activity.app.isNetworkConnected) {
                    activity.showNoInternetDialog()
                } else {
                    (v.tag as? ProductDetails)?.let { details ->
                        activity.apply {
                            // The trial container is shown and the pending purchase callback is
                            // stored on app before connectBilling runs; MessengerCallback carries
                            // the chosen details into the connection step.
                            binding.getTrialContainer().visibility = View.VISIBLE
                            app.pendingPurchaseCallback = CallbackDispatcher(this, 4)
                            AppUtils.logEvent(
                                this,
                                App.AnalyticsEvent.PremiumPurchase
                            )
                            app.connectBilling(
                                MessengerCallback(
                                    23,
                                    this,
                                    details
                                )
                            )
                        }
                    }
                }
            }
        }
    }

}
