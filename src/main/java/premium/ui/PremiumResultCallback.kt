/*
 * Handles two kinds of result for the premium screen, chosen by type. Type 0 receives a billing
 * client and, when it is not null, queries details for a subscription product whose id is the
 * package name plus ".trial0", handing the answer to CallbackHub. Other types read the argument as
 * a validator response, pass it to App.handlePurchaseValidatorResult and hide the trial container.
 */
package premium.ui

import android.view.View
import app.chat.ui.CallbackHub
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.soltetix.messenger.App
import com.soltetix.messenger.premium.PremiumActivity

/**
 * type 0 expects a BillingClient or null; any other type expects a PurchaseValidatorResponse.
 */
class PremiumResultCallback(val type: Int, val activity: PremiumActivity) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (type) {
            0 -> {
                (p1 as BillingClient?)?.let {
                    // For a package named x.y the product id becomes x.y.trial0.
                    val trialProductId = activity.packageName + ".trial0"
                    val holder = QueryProductDetailsParams.newBuilder()
                    holder.setProductList(listOf(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(trialProductId)
                        .setProductType("subs")
                        .build()))
                    it.queryProductDetailsAsync(
                        holder.build(),
                        CallbackHub(
                            3, trialProductId, activity
                        )
                    )
                }
            }
            else -> {
                with(p1 as PremiumActivity.Companion.PurchaseValidatorResponse) {
                    App.handlePurchaseValidatorResult(this, activity)
                    // Hiding the container undoes the VISIBLE state that PremiumClickListener sets
                    // when a purchase starts.
                    activity.binding.getTrialContainer().visibility = View.GONE
                }
            }
        }
    }

}
