package premium.ui

import R0.j_2
import android.view.View
import app.chat.ui.CallbackHub
import com.google.android.gms.internal.play_billing.zzco
import com.soltetix.messenger.premium.PremiumActivity
import f1.c_2
import l1.i_2
import u1.a_2

/**
 * type 0 expects an a_2 or null; any other type expects a PurchaseValidatorResponse.
 */
class PremiumResultCallback(val type: Int, val activity: PremiumActivity) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (type) {
            0 -> {
                (p1 as a_2?)?.let {
                    // Derived from the package name, e.g. "com.example" gives
                    // "com.example.trial0".
                    val trialProductId = activity.packageName + ".trial0"
                    val holder = j_2(29, '\u0000')
                    holder.r(listOf(i_2(1).apply {
                        b =
                            trialProductId
                        // "subs" is the Play Billing product type for subscriptions.
                        c =
                            "subs"
                    }.a()))
                    // Stops here if the product list was not set, before the query runs.
                    if ((holder.b as zzco?) == null) {
                        throw IllegalArgumentException("Product list must be set to a non empty list.")
                    }
                    it.e(
                        c_2(holder),
                        CallbackHub(
                            3, trialProductId, activity
                        )
                    )
                }
            }
            else -> {
                with(p1 as PremiumActivity.Companion.PurchaseValidatorResponse) {
                    activity.app.showPurchaseFailure(this, activity)
                    // Undoes the container shown when the purchase click started.
                    activity.binding.trialContainer.visibility = View.GONE
                }
            }
        }
    }

}
