package premium.ui

import android.view.View
import app.actions.MessengerCallback
import app.wifidirect.CallbackDispatcher
import com.android.billingclient.api.SkuDetails
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.premium.PremiumSaleActivity

/**
 * type 0 closes the sale screen; any other value buys the offer whose details the buy button
 * holds in its tag (set once Play answered the details query).
 */
class SaleClickListener(val activity: PremiumSaleActivity, val type: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (type) {
            0 -> {
                AppUtils.logEvent(activity, App.AnalyticsEvent.PremiumSaleCancel)
                activity.finish()
            }
            else -> {
                // Without a network, billing is not contacted.
                if (!activity.app.isNetworkConnected) {
                    activity.showNoInternetDialog()
                } else {
                    (activity.binding.buyButton.tag as? SkuDetails)?.let { details ->
                        activity.app.pendingPurchaseCallback = CallbackDispatcher(activity, 5)
                        AppUtils.logEvent(activity, App.AnalyticsEvent.PremiumSalePurchase)
                        activity.app.connectBilling(MessengerCallback(25, activity, details))
                    }
                }
            }
        }
    }
}
