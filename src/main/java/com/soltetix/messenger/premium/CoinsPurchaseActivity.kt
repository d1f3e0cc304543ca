package com.soltetix.messenger.premium

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.actions.ActionHandler
import app.actions.BaseActivity
import app.actions.MessengerCallback
import com.android.billingclient.api.ProductDetails
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import premium.ui.CoinsPurchaseAction

/**
 * Coin shop: the balance, the 1k, 4k and 12k packs priced from Play's product details, a
 * rewarded video worth 100 coins and the invite-friends row. Coins are only added from a billing
 * result (App.onPurchasesUpdated) or a video's granted reward (CoinsPurchaseAction 3).
 */
class CoinsPurchaseActivity : BaseActivity() {

    /**
     * Views of activity_coins_purchase. Each pack layout's tag holds its ProductDetails once Play
     * has answered the details query (CallbackAdapter 10).
     */
    class Binding(val root: View) {
        val anchorView: View = root.findViewById(R.id.coins_anchor)
        val coinsText: TextView = root.findViewById(R.id.coins_count)
        val closeButton: View = root.findViewById(R.id.close_button)
        val pack1kLayout: View = root.findViewById(R.id.pack1kLayout)
        val pack4kLayout: View = root.findViewById(R.id.pack4kLayout)
        val pack12kLayout: View = root.findViewById(R.id.pack12kLayout)
        val price1kText: View = root.findViewById(R.id.price1kText)
        val price4kText: View = root.findViewById(R.id.price4kText)
        val price12kText: View = root.findViewById(R.id.price12kText)
        val rewardVideo: View = root.findViewById(R.id.reward_video)
        val serviceType: View = root.findViewById(R.id.serviceType)
    }

    lateinit var binding: Binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Binding(layoutInflater.inflate(R.layout.activity_coins_purchase, null, false))
        setContentView(binding.root)
        binding.closeButton.setOnClickListener(View.OnClickListener { finish() })
        for (pack in listOf(binding.pack1kLayout, binding.pack4kLayout, binding.pack12kLayout)) {
            pack.setOnClickListener(View.OnClickListener { buy(it.tag as? ProductDetails) })
        }
        binding.rewardVideo.setOnClickListener(View.OnClickListener {
            app.adManager.showRewardedAd(this) { if (app.adManager.rewardEarned) CoinsPurchaseAction(this, 3).invoke() }
        })
        binding.serviceType.setOnClickListener(View.OnClickListener {
            startActivity(Intent(this, InviteFriendsActivity::class.java)
                .putExtra("com.soltetix.messenger.premium.EXTRA_MODE_REWARD", false))
        })
        refresh()
    }

    /**
     * Starts the purchase of a pack. Nothing happens before Play has priced the pack, and
     * without a network only the no-internet dialog shows.
     */
    fun buy(details: ProductDetails?) {
        if (!app.isNetworkConnected) {
            showNoInternetDialog()
            return
        }
        if (details != null) {
            AppUtils.logEvent(this, App.AnalyticsEvent.CoinsPurchase, "product", details.productId)
            app.connectBilling(MessengerCallback(22, this, details))
        }
    }

    fun updateCoins() {
        binding.coinsText.text = app.prefs.coins.toString()
    }

    /**
     * Shows the balance and asks Play again for the packs' details.
     */
    fun refresh() {
        updateCoins()
        app.connectBilling(ActionHandler(this, 12))
    }
}
