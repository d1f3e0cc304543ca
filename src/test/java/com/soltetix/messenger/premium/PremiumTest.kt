/*
 * Tests the premium, coin, reward-video and invite screens under Robolectric, using a fake Play
 * billing client and a rewarded video that always plays to its end. Before building a screen, a
 * test sets its TestBilling as App.billingClient and clicks the buy control. It then acts as Play
 * by calling App.onPurchasesUpdated itself. TestBilling records the flows launched and the tokens
 * consumed or acknowledged, and outcomes are read from App.prefs (premium flag, expiry, coins) and
 * from the latest dialog. Each test first waits for the app's background start-up, and
 * asynchronous work is pumped by idle or idleUntil, which run the main looper between short
 * sleeps.
 */
package com.soltetix.messenger.premium

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.ui.ActionSheetDialog
import androidx.recyclerview.widget.RecyclerView
import app.contacts.ContactViewHolder
import com.soltetix.messenger.DefaultSmsAppActivity
import com.soltetix.messenger.run.AddressBook
import com.soltetix.messenger.run.SystemSmsProvider
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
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
import org.robolectric.shadows.ShadowDialog
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd

/**
 * Play as the tests see it: answers the product queries with the given details, records the flows
 * launched and the purchases consumed or acknowledged. A purchase reaches the app only when a test
 * reports it through App.onPurchasesUpdated, as Play does.
 */
class TestBilling(private val products: List<ProductDetails> = emptyList(), private val skus: List<SkuDetails> = emptyList()) : BillingClient() {
    /**
     * One entry per launchBillingFlow call, so a test can count the flows that a click started.
     */
    val launched = ArrayList<BillingFlowParams>()
    /**
     * Purchase tokens passed to consumeAsync, in call order.
     */
    val consumed = ArrayList<String>()
    /**
     * Purchase tokens passed to acknowledgePurchase, in call order.
     */
    val acknowledged = ArrayList<String>()
    /** What the account owns, as the start-up re-check of the subscription asks. */
    val owned = ArrayList<Purchase>()
    /**
     * A shared success result returned by every implemented call below.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
    /**
     * Ignores the requested ids and answers synchronously with every product given to the
     * constructor, so a screen is priced from whatever list the test built.
     */
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) = listener.onProductDetailsResponse(ok, products)
    /**
     * The legacy SKU query works the same way: all constructor SKUs go back at once, whatever was
     * asked.
     */
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = listener.onSkuDetailsResponse(ok, skus)
    /**
     * Succeeds without showing any UI; the purchase result must then come from the test calling
     * App.onPurchasesUpdated.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = ok.also { launched += params }
    /**
     * The listener runs before the token is recorded, so code inside the listener does not yet see
     * its own token in consumed.
     */
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = listener.onConsumeResponse(ok, params.purchaseToken).also { consumed += params.purchaseToken }
    /**
     * Same order as consumption: the listener is told first, then the token is added to
     * acknowledged.
     */
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = listener.onAcknowledgePurchaseResponse(ok).also { acknowledged += params.purchaseToken }
    /**
     * The client always reports itself as connected and ready, so the app never waits for a
     * connection.
     */
    override fun getConnectionState() = ConnectionState.CONNECTED
    override fun isReady() = true
    /**
     * Setup finishes synchronously inside startConnection, with a success result.
     */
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
    /**
     * Returns the owned list as it is at call time, so a test must fill owned before the app
     * queries purchases.
     */
    override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) = l.onQueryPurchasesResponse(ok, owned)
    override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = TODO()

    companion object {
        /** Play's product details; their constructor is the library's own (package-private). */
        fun details(json: String): ProductDetails =
            ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json)

        // One monthly base plan with a single pricing phase. Only formattedPrice follows the price
        // argument; the micros amount stays 1990000 whatever text is passed, because the tests
        // check the displayed text only.
        fun subscription(id: String, price: String) = details("""{"productId":"$id","type":"subs","title":"t","name":"n","description":"d",
            "subscriptionOfferDetails":[{"basePlanId":"monthly","offerIdToken":"offer-$id","offerTags":[],"pricingPhases":[
            {"billingPeriod":"P1M","formattedPrice":"$price","priceAmountMicros":1990000,"priceCurrencyCode":"USD","recurrenceMode":1}]}]}""")

        // A one-time product whose offer token is "offer-" followed by its id; as with
        // subscriptions, the micros amount is fixed and only the formatted price varies.
        fun oneTime(id: String, price: String) = details("""{"productId":"$id","type":"inapp","title":"t","name":"n","description":"d",
            "oneTimePurchaseOfferDetails":{"formattedPrice":"$price","priceAmountMicros":990000,"priceCurrencyCode":"USD","offerIdToken":"offer-$id"}}""")

        // The token also forms the order id, so "sub-1" yields "GPA.sub-1". The state defaults to
        // 0, which the tests treat as a completed payment; the coin test passes 4 for a payment
        // still pending.
        fun purchase(id: String, token: String, autoRenewing: Boolean, state: Int = 0) = Purchase("""{"orderId":"GPA.$token","packageName":"com.soltetix.messenger",
            "productId":"$id","purchaseTime":1,"purchaseState":$state,"purchaseToken":"$token","autoRenewing":$autoRenewing,"acknowledged":false}""", "")

        // Response code 0 is BillingResponseCode.OK; tests pass this as the result of
        // onPurchasesUpdated.
        val OK: BillingResult = BillingResult.newBuilder().setResponseCode(0).build()
    }
}

/** A rewarded video that the user watches to its end: it grants the reward, then closes. */
class WatchedVideo : RewardedAd() {
    /**
     * Set by the app before show is called; show relies on it being non-null.
     */
    private var closed: FullScreenContentCallback? = null
    override fun setFullScreenContentCallback(callback: FullScreenContentCallback) { closed = callback }
    /**
     * Grants the reward and then dismisses, both synchronously, so its effects are visible as soon
     * as the click that showed it returns.
     */
    override fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        listener.onUserEarnedReward(object : RewardItem {})
        closed!!.onAdDismissedFullScreenContent()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PremiumTest {
    /**
     * The Robolectric application, cast so tests can reach its billing client, prefs and ad
     * manager.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    /**
     * Runs every task currently queued on the main looper, but not work still running on other
     * threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the background start (whose premium re-check connects billing) finish before a test hands in its Play. */
    @Before
    fun started() {
        // Gives every media source a default info, so a player the app prepares does not fail for
        // lack of one.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Slow machines take seconds over it, so this waits up to a minute.
        val end = System.currentTimeMillis() + 60_000
        // Idling in each pass runs whatever the background start-up posted to the main thread,
        // which it may need before it can finish.
        while (app.backgroundLoading && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // A last pass runs anything posted just as loading ended.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done], while background work (the validator, queries) goes on. */
    private fun idleUntil(done: () -> Boolean) {
        // At most 1500 rounds with a 20 ms sleep each, about 30 seconds of sleeping plus idle
        // time, before the test fails.
        repeat(1500) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        // Throws IllegalStateException, which fails the test instead of letting it hang.
        error("timed out")
    }

    /** Wraps the screen's purchase result handler to see what reaches it. */
    private fun watchResult(): () -> BillingResult? {
        // Non-null only after a buy click has started a flow, so this must be called after the
        // click and before Play's result is reported.
        val screen = app.pendingPurchaseCallback!!
        var handed: BillingResult? = null
        // Records the result and then forwards it to the screen's own handler, so the screen
        // behaves as it would without the wrapper.
        app.pendingPurchaseCallback = { result, purchases -> handed = result; screen(result, purchases) }
        // The getter returns null until a result reaches the handler.
        return { handed }
    }

    @Test
    fun subscriptionIsPricedFromPlayAndItsPurchaseIsRefusedByTheValidator() {
        // The product id is the package name plus ".trial0", and it is priced at $1.99 so the
        // button text can be checked.
        val trial = TestBilling.subscription(app.packageName + ".trial0", "$1.99")
        val play = TestBilling(products = listOf(trial))
        app.billingClient = play
        val activity = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        idle()
        val buy = activity.findViewById<Button>(R.id.action_button)
        // The message shows the actual button text if the suffix check fails.
        assertTrue(buy.text.toString(), buy.text.endsWith("$1.99"))
        buy.performClick()
        assertEquals(1, play.launched.size)
        val handed = watchResult()
        // Play reports the subscription; the validator refuses it, so premium is not granted.
        app.onPurchasesUpdated(TestBilling.OK, listOf(TestBilling.purchase(trial.productId, "sub-1", true)))
        // The validator works off the main thread, so the looper is pumped until a result arrives.
        idleUntil { handed() != null }
        assertEquals(BillingClient.BillingResponseCode.ERROR, handed()!!.responseCode)
        assertFalse(app.prefs.isPremium)
    }

    @Test
    fun lifetimeSaleIsPricedFromItsSkuDetailsAndItsPurchaseLastsUntil2100() {
        // This screen is priced through the legacy SkuDetails query, so the fake is given SKUs
        // rather than ProductDetails.
        val sale = SkuDetails("""{"productId":"com.soltetix.hide.sms.special.offer.50","type":"inapp","price":"$4.99",
            "price_amount_micros":4990000,"price_currency_code":"USD","title":"t","description":"d"}""")
        val play = TestBilling(skus = listOf(sale))
        app.billingClient = play
        val activity = Robolectric.buildActivity(PremiumSaleActivity::class.java).setup().get()
        val buy = activity.findViewById<Button>(R.id.sale_button)
        // The whole button text is the formatted price.
        assertEquals("$4.99", buy.text.toString())
        buy.performClick()
        assertEquals(1, play.launched.size)
        val handed = watchResult()
        // No idling is needed here, because the handler is reached before onPurchasesUpdated
        // returns.
        app.onPurchasesUpdated(TestBilling.OK, listOf(TestBilling.purchase(sale.sku, "sale-1", false)))
        assertEquals(BillingClient.BillingResponseCode.OK, handed()!!.responseCode)
        // The expiry is a fixed constant in epoch milliseconds rather than a time relative to now.
        assertEquals(4102444800000L, app.prefs.premiumExpires)
        // The lifetime item is acknowledged but not consumed.
        assertEquals(listOf("sale-1"), play.acknowledged)
    }

    @Test
    fun coinPacksArePricedAndABoughtPackAddsItsCoinsAndIsConsumed() {
        // The order is 1k, 4k, 12k, so packs[0] is the 1k pack and packs[1] is the 4k pack.
        val packs = listOf("1k" to "$0.99", "4k" to "$2.99", "12k" to "$6.99").map { TestBilling.oneTime("com.soltetix.hide.sms.coins." + it.first, it.second) }
        val play = TestBilling(products = packs)
        app.billingClient = play
        val activity = Robolectric.buildActivity(CoinsPurchaseActivity::class.java).setup().get()
        // The middle pack's label shows the price of the 4k product.
        assertEquals("$2.99", activity.findViewById<TextView>(R.id.price4kText).text.toString())
        val before = app.prefs.coins
        activity.findViewById<View>(R.id.pack4kLayout).performClick()
        assertEquals(1, play.launched.size)
        // A completed 4k purchase should add exactly 4000 coins and consume its token.
        app.onPurchasesUpdated(TestBilling.OK, listOf(TestBilling.purchase(packs[1].productId, "coins-1", false)))
        assertEquals(before + 4000, app.prefs.coins)
        assertEquals(listOf("coins-1"), play.consumed)
        // A payment still pending at Play adds nothing yet and is not consumed.
        app.onPurchasesUpdated(TestBilling.OK, listOf(TestBilling.purchase(packs[0].productId, "coins-2", false, state = 4)))
        assertEquals(before + 4000, app.prefs.coins)
        assertEquals(listOf("coins-1"), play.consumed)
    }

    @Test
    fun aWatchedVideoAddsHundredCoinsWithTheRewardDialog() {
        val activity = Robolectric.buildActivity(CoinsPurchaseActivity::class.java).setup().get()
        val before = app.prefs.coins
        // Must be set before the click, since the click shows whatever ad is stored there.
        app.adManager.rewardedAd = WatchedVideo()
        activity.findViewById<View>(R.id.reward_video).performClick()
        assertEquals(before + 100, app.prefs.coins)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's title is compared with the resource string, not a literal, so it holds in
        // any locale.
        assertEquals(activity.getString(R.string.fc_reward_received), (dialog.findViewById<TextView>(R.id.title)).text.toString())
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    fun tabletScreenGrantsAPremiumWeekAfterTheConfiguredVideos() {
        val activity = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        // The number of videos comes from resources, so the test follows whatever value the tablet
        // build configures.
        val needed = activity.resources.getInteger(R.integer.reward_videos_count)
        val left = activity.findViewById<TextView>(R.id.label_reward_count)
        assertEquals(needed.toString(), left.text.toString())
        // The label counts down. For example, with needed = 3, two videos leave it at "1", and the
        // third grants the week.
        repeat(needed - 1) {
            app.adManager.rewardedAd = WatchedVideo()
            activity.findViewById<View>(R.id.reward_button).performClick()
        }
        assertEquals("1", left.text.toString())
        assertFalse(app.prefs.isPremium)
        app.adManager.rewardedAd = WatchedVideo()
        activity.findViewById<View>(R.id.reward_button).performClick()
        // The expected expiry is now plus seven days of milliseconds; the 60-second tolerance
        // covers the time between the grant and this line.
        val week = System.currentTimeMillis() + 7 * 86400000L
        assertTrue(Math.abs(app.prefs.premiumExpires - week) < 60000)
        // After the grant the counter starts again at the full count.
        assertEquals(needed.toString(), left.text.toString())
    }

    @Test
    fun invitingEnoughFriendsInRewardModeTextsThemAndGrantsAPremiumWeek() {
        // Ann is the only contact, and her id is what the invite is expected to record.
        val ann = AddressBook.install().add("Ann", "5550001")
        SystemSmsProvider.install()
        // The 3 matches the id of the active subscription set up below.
        SystemSmsProvider.radio(3)
        // Holding the SMS role and the phone-state permission lets the screen send without asking
        // for either.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo())
        val intent = Intent(app, InviteFriendsActivity::class.java)
            .putExtra(InviteFriendsActivity.EXTRA_MODE_REWARD, true).putExtra(InviteFriendsActivity.EXTRA_MIN_COUNT, 1)
        val activity = Robolectric.buildActivity(InviteFriendsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Contacts load off the main thread; the wait ends once Ann's row is in the list.
        idleUntil { list.adapter!!.itemCount == 1 }
        val invite = activity.findViewById<Button>(R.id.invite_button)
        // SmsManager's shadow may still hold a message from an earlier test, so it is cleared
        // before the check.
        val sim = shadowOf(SmsManager.getDefault()).apply { clearLastSentMultipartTextMessageParams() } // an earlier test's SMS
        // Fewer friends chosen than the reward needs: nothing goes out.
        invite.performClick()
        // The button is still shown because nothing was sent.
        assertEquals(View.VISIBLE, invite.visibility)
        (list.findViewHolderForAdapterPosition(0) as ContactViewHolder).actionButton!!.performClick()
        invite.performClick()
        // The invite completes asynchronously; recording her id is the sign that it went through.
        idleUntil { app.prefs.invitedContactIds.contains(ann) }
        val week = System.currentTimeMillis() + 7 * 86400000L
        assertTrue(Math.abs(app.prefs.premiumExpires - week) < 60000)
        // The message is sent after the grant, so this second wait is needed.
        idleUntil { sim.lastSentMultipartTextMessageParams != null }
        val sent = sim.lastSentMultipartTextMessageParams
        assertEquals("5550001", sent.destinationAddress)
        // A long message may be split into parts, so the parts are joined before comparing with
        // the full invite text and its download link.
        assertEquals(activity.getString(R.string.invite_message, activity.getString(R.string.download_link)), sent.parts.joinToString(""))
    }

    @Test
    fun consentOnceDefaultStartsTheAdsAndNoAdLeavesTheOwnPromotion() {
        val activity = Robolectric.buildActivity(DefaultSmsAppActivity::class.java).setup().get()
        // No ads are initialized before consent.
        assertFalse(app.adManager.initialized)
        // The default-SMS prompt asks for the permissions; once held, sync and consent follow.
        activity.findViewById<View>(R.id.enable).performClick()
        // The last permission request made by the default-SMS prompt, whatever its request code
        // and permissions.
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // An IntArray of zeros reports every permission as PERMISSION_GRANTED, which is 0.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        idle()
        assertTrue(app.adManager.initialized)
        // The ad service is not here: each load failed and is recorded, and the caller goes on.
        assertTrue(app.adManager.errors.toString(), listOf("Banner", "Interstitial", "AppOpen").all { type -> app.adManager.errors.any { it.startsWith(type) } })
        var continued = false
        // With no interstitial loaded, the continuation still has to run.
        app.adManager.showInterstitialAd(activity) { continued = true }
        assertTrue(continued)
        // An ad slot without a banner shows the app's own promotion, which opens the premium screen.
        val coins = Robolectric.buildActivity(CoinsPurchaseActivity::class.java).setup().get()
        // The slot is attached at index 0 with MATCH_PARENT width and zero height, so it is part
        // of a real view hierarchy.
        val slot = FrameLayout(coins).also { (coins.binding.root as ViewGroup).addView(it, 0, ViewGroup.LayoutParams(-1, 0)) }
        app.adManager.showBannerAd(slot)
        idle()
        // The single child is the app's own promotion, shown in place of a banner.
        assertEquals(1, slot.childCount)
        slot.getChildAt(0).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(coins).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutPlayNothingIsPricedAndWithoutVideoOrNetworkNothingIsRewarded() {
        // The real client finds no Play on this device: the offer keeps its placeholder and buys nothing.
        val sale = Robolectric.buildActivity(PremiumSaleActivity::class.java).setup().get()
        idle()
        // The real client found no Play, so the app keeps no billing client.
        assertNull(app.billingClient)
        val buy = sale.findViewById<Button>(R.id.sale_button)
        // The text the sale button has before any price arrives.
        assertEquals("$11.99", buy.text.toString())
        buy.performClick()
        // No handler is waiting, so the click started no purchase flow.
        assertNull(app.pendingPurchaseCallback)
        // No video to watch: a dialog says so, and its OK adds no coins and counts no video.
        val coins = Robolectric.buildActivity(CoinsPurchaseActivity::class.java).setup().get()
        val before = app.prefs.coins
        coins.findViewById<View>(R.id.reward_video).performClick()
        idle()
        assertEquals(coins.getString(R.string.ad_not_available_title), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title).text.toString())
        // button3 is the dialog's OK button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button3).performClick()
        assertEquals(before, app.prefs.coins)
        // The reward button on the premium screen is used only under tablet qualifiers, as in the
        // tablet test.
        RuntimeEnvironment.setQualifiers("sw600dp-w800dp-h1280dp")
        val premium = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        val left = premium.findViewById<TextView>(R.id.label_reward_count).text.toString()
        premium.findViewById<View>(R.id.reward_button).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button3).performClick()
        idle()
        assertEquals(left, premium.findViewById<TextView>(R.id.label_reward_count).text.toString())
        // The stored count of watched videos stays 0 after a video that was never watched.
        assertEquals(0, app.prefs.prefs.getInt("premiumRewardedVideosWatched", 0))
        assertFalse(app.prefs.isPremium)
        // Switches back to the class's phone qualifiers for the screens built after this point.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp")
        // Offline, a pack priced by Play is not bought: the no-internet dialog shows instead.
        val play = TestBilling(products = listOf(TestBilling.oneTime("com.soltetix.hide.sms.coins.1k", "$0.99")))
        app.billingClient = play
        // Reloads prices, so the coin screen now uses the new fake client.
        coins.refresh()
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        coins.findViewById<View>(R.id.pack1kLayout).performClick()
        // Offline, the click shows a dialog instead of launching a flow.
        assertTrue(play.launched.isEmpty())
        // Its Wi-Fi shortcut opens the Wi-Fi settings.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.wifi_settings).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(coins).nextStartedActivity.action)
    }

    @Test
    fun actionSheetRunsTheChosenRowAndShowsTheOwnPromotionWithoutAnAd() {
        // A host screen that no check finishes: the sheet's ad row loads only for a live screen.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var chosen = false
        val sheet = ActionSheetDialog(activity, "Message", "Today")
        // The action only sets a flag, so the test can see whether the chosen row ran.
        sheet.addItem(0, 0, "Copy") { chosen = true }
        sheet.show()
        val ad = sheet.findViewById<ViewGroup>(R.id.ad_container)!!
        // With no ad service available, the one child is the app's own promotion.
        assertEquals(1, ad.childCount)
        // The promotion's headline is filled in, which shows it was bound and is not an empty
        // layout.
        assertTrue(ad.findViewById<ViewGroup>(R.id.customAdView).findViewById<TextView>(R.id.nativeAdHeadline).text.isNotEmpty())
        // The first child of the items list is the "Copy" row; clicking it should run its action
        // and close the sheet.
        sheet.findViewById<LinearLayout>(R.id.items)!!.getChildAt(0).performClick()
        assertTrue(chosen)
        assertFalse(sheet.isShowing)
    }
}
