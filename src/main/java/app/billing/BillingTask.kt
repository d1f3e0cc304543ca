package app.billing

import android.content.Context
import app.actions.MultiTask
import app.actions.Prefs
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import premium.ui.PremiumResultCallback

/**
 * Re-checks the premium subscription once billing is connected: it asks Play for the
 * subscriptions the account owns and hands them to the purchase validation (MultiTask, whose
 * result MessengerCallback 24 applies to prefs and passes to callback). kind is handed on to the
 * MultiTask.
 */
class BillingTask(val context: Context, val prefs: Prefs, val callback: PremiumResultCallback?, val kind: Int) : (BillingClient) -> Unit {
    override fun invoke(client: BillingClient) {
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        client.queryPurchasesAsync(params, MultiTask(context, kind, prefs, callback))
    }
}
