package com.soltetix.messenger.premium

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.*
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Play as the tests see it: answers the product queries with the given details, records the flows
 * launched and the purchases consumed or acknowledged. A purchase reaches the app only when a test
 * reports it through App.onPurchasesUpdated, as Play does.
 */
class TestBilling(private val products: List<ProductDetails> = emptyList(), private val skus: List<SkuDetails> = emptyList()) : BillingClient() {
    val launched = ArrayList<BillingFlowParams>()
    val consumed = ArrayList<String>()
    val acknowledged = ArrayList<String>()
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) = listener.onProductDetailsResponse(ok, products)
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = listener.onSkuDetailsResponse(ok, skus)
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = ok.also { launched += params }
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = listener.onConsumeResponse(ok, params.purchaseToken).also { consumed += params.purchaseToken }
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = listener.onAcknowledgePurchaseResponse(ok).also { acknowledged += params.purchaseToken }
    override fun getConnectionState() = ConnectionState.CONNECTED
    override fun isReady() = true
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)
    override fun endConnection() {}
    override fun isFeatureSupported(feature: String): BillingResult = ok
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = TODO()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = TODO()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = TODO()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = TODO()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = TODO()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = TODO()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = TODO()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = TODO()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) = TODO()
    override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = TODO()

    companion object {
        /** Play's product details; their constructor is the library's own (package-private). */
        fun details(json: String): ProductDetails =
            ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json)

        fun subscription(id: String, price: String) = details("""{"productId":"$id","type":"subs","title":"t","name":"n","description":"d",
            "subscriptionOfferDetails":[{"basePlanId":"monthly","offerIdToken":"offer-$id","offerTags":[],"pricingPhases":[
            {"billingPeriod":"P1M","formattedPrice":"$price","priceAmountMicros":1990000,"priceCurrencyCode":"USD","recurrenceMode":1}]}]}""")

        fun oneTime(id: String, price: String) = details("""{"productId":"$id","type":"inapp","title":"t","name":"n","description":"d",
            "oneTimePurchaseOfferDetails":{"formattedPrice":"$price","priceAmountMicros":990000,"priceCurrencyCode":"USD","offerIdToken":"offer-$id"}}""")

        fun purchase(id: String, token: String, autoRenewing: Boolean) = Purchase("""{"orderId":"GPA.$token","packageName":"com.soltetix.messenger",
            "productId":"$id","purchaseTime":1,"purchaseState":0,"purchaseToken":"$token","autoRenewing":$autoRenewing,"acknowledged":false}""", "")

        val OK: BillingResult = BillingResult.newBuilder().setResponseCode(0).build()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PremiumTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /** Runs the main looper until [done], while background work (the validator) goes on. */
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** Lets the background start (whose premium re-check connects billing) finish before a test hands in its Play. */
    @Before
    fun started() {
        // Slow machines take seconds over it, so this waits up to a minute.
        val end = System.currentTimeMillis() + 60_000
        while (app.initialized && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun subscriptionIsPricedFromPlayAndItsPurchaseIsRefusedByTheValidator() {
        val trial = TestBilling.subscription(app.packageName + ".trial0", "$1.99")
        val play = TestBilling(products = listOf(trial))
        app.billingClient = play
        val activity = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val buy = activity.findViewById<Button>(R.id.action_button)
        assertTrue(buy.text.toString(), buy.text.endsWith("$1.99"))
        buy.performClick()
        assertEquals(1, play.launched.size)
        // The screen's own result handler (CallbackDispatcher 4) gets what the validation made of it.
        val screen = app.pendingPurchaseCallback!!
        var handed: BillingResult? = null
        app.pendingPurchaseCallback = { result, purchases -> handed = result; screen(result, purchases) }
        // Play reports the subscription; the validator refuses it, so premium is not granted.
        app.onPurchasesUpdated(TestBilling.OK, listOf(TestBilling.purchase(trial.productId, "sub-1", true)))
        idleUntil { handed != null }
        assertEquals(BillingClient.BillingResponseCode.ERROR, handed!!.responseCode)
        assertFalse(app.prefs.isPremium)
    }
}
