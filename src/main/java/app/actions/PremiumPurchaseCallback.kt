/*
 * Serves as a one-argument function whose six fields hold different objects per kind, set by
 * whichever constructor ran and cast back in invoke. Kind 0 receives a PurchaseValidatorResponse
 * and either reports failure to the billing callback or stores a later premium expiry and forwards
 * the original billing result. Kind 1 ignores its argument and, if the activity is at least
 * STARTED, dismisses a pending dialog and asks the Translator to download the remaining models.
 * Because fields are reused across kinds, their meaning must be read from the constructor for that
 * kind.
 */
package app.actions

import android.app.Dialog
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import app.translate.Translator
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.premium.PremiumActivity.Companion.PurchaseValidatorResponse
import java.util.ArrayList
import java.util.Date
import kotlin.jvm.internal.Ref

// kind 0 handles a purchase validation result, kind 1 continues the model downloads once the activity is started
class PremiumPurchaseCallback : (Any?) -> Unit {
    /**
     * Set only by the constructors, to 1 for the translator one and 0 for the billing one.
     */
    private val kind: Int
    private val activity: Any?
    private val text: Any?
    private val body: Any?
    private val path: List<*>
    private val item: Any?

    constructor(activity: ComponentActivity, element: Ref.ObjectRef<*>, value: Translator, flows: List<*>, callback: (Translator) -> Unit) {
        this.kind = 1
        this.activity = activity
        this.text = element
        this.body = value
        this.path = flows
        this.item = callback
    }

    override fun invoke(result: Any?) {
        when (this.kind) {
            0 -> {
                val response = result as PurchaseValidatorResponse
                val expires = response.expires
                val app = this.text as App
                val callback = this.activity as ((BillingResult, List<Purchase>) -> Any?)?
                if (expires == 0L) {
                    if (callback != null) {
                        val builder = BillingResult.newBuilder()
                        builder.setResponseCode(6)
                        builder.setDebugMessage("Could not verify your purchase")
                        callback(builder.build(), this.path as List<Purchase>)
                    }
                    App.handlePurchaseValidatorResult(response, null)
                } else if (response.expires > app.prefs.premiumExpires) {
                    AppUtils.logDebug("App.onPurchasesUpdated", "Premium expires " + Date(response.expires))
                    app.prefs.premiumExpires = response.expires
                    if (callback != null) {
                        val registered = this.item as List<Purchase>
                        callback(this.body as BillingResult, registered)
                    }
                }
            }
            else -> {
                val activity = this.activity as ComponentActivity
                // Below STARTED nothing happens: the dialog stays up and no downloads continue.
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    val dialog = (this.text as Ref.ObjectRef<*>).element as Dialog?
                    if (dialog != null) {
                        dialog.dismiss()
                    }

                    // Skips the first entry, e.g. [a, b, c] continues with [b, c]; an empty list
                    // would make subList throw.
                    val remaining = this.path.subList(1, this.path.size)
                    (this.body as Translator).downloadModels(remaining as List<String>, true, activity, this.item as (Any?) -> Unit)
                }
            }
        }
    }

    /**
     * Billing variant: activity holds the callback, path the purchases, text the App, body the
     * BillingResult and item the registered purchases.
     */
    constructor(callback: ((BillingResult, List<Purchase>) -> Any?)?, purchases: List<*>, app: App, result: BillingResult, registered: List<*>) {
        this.kind = 0
        this.activity = callback
        this.path = purchases
        this.text = app
        this.body = result
        this.item = registered
    }
}
