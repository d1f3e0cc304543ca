/*
 * Routes two-argument callbacks by the integer kind to one of several unrelated handlers: a DNS-SD
 * device-found check for WifiDirectManager, an automatic button click, a games list binder,
 * billing-result handlers for three purchase screens, a sticker binder and a delimiter search. The
 * target is cast to the type that each kind expects, so pairing a kind with the wrong target fails
 * with a ClassCastException. Kinds 0 to 6 return Unit. Any other kind returns a Pair of match
 * index and delimiter length, or null.
 */
package app.wifidirect

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.databinding.EmojiTabsBinding
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.snackbar.Snackbar
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.RecipientInputActivity
import com.soltetix.messenger.games.Games
import com.soltetix.messenger.premium.CoinsPurchaseActivity
import com.soltetix.messenger.premium.PremiumActivity
import com.soltetix.messenger.premium.PremiumSaleActivity
import com.soltetix.messenger.sticker.StickerSetActivity
import app.media.MultiTypeHolder
import premium.ui.CoinsPurchaseAction
import premium.ui.PremiumResultCallback
import app.util.checkDailyReminder
import app.sticker.StickerBinder

/** Two-argument callback; [kind] selects which handler runs on [target]. */
class CallbackDispatcher(val target: Any?, val kind: Int) : (Any?, Any?) -> Any? {

    /**
     * Each kind casts first and second to its own expected types before doing any work, so
     * arguments of the wrong type throw at once.
     */
    override fun invoke(first: Any?, second: Any?): Any? {
        val b = this.target
        when (kind) {
            0 -> {
                val device = first as String
                val properties = second as Map<*, *>
                val manager = b as WifiDirectManager
                // Devices reported in any state other than DISCOVER are dropped without being
                // logged.
                if (manager.state == WifiDirectState.DISCOVER) {
                    AppUtils.logDebug("DnsSdLookupListener.onDeviceFound", "FINE: Discovered device $device, $properties")
                    // The service properties must hold both an "id" and a "name" string, because a
                    // missing key throws a NullPointerException from !!.
                    val sourcePeerId = properties["id"]!! as String
                    val sourcePeerName = properties["name"]!! as String
                    val notifier = manager.stateNotifier as StateNotifier
                    // The notice is posted to the notifier's handler rather than run inline, so
                    // NotifierTask kind 0 runs on that handler's thread after this call returns.
                    notifier.handler.post(NotifierTask(notifier, 0, sourcePeerId, sourcePeerName))
                }
            }
            // Only a null error together with action 0 clicks button f. Every other result does
            // nothing.
            1 -> {
                val action = first as Int
                val error = second as String?
                if (error == null && action == 0) {
                    ((b as RecipientInputActivity).binding.f as ImageButton).performClick()
                }
            }
            2 -> {
                val tile = first as View
                val position = second as Int
                // The target is the adapter's item list and position indexes straight into it, so
                // an out-of-range position throws.
                val itemList = b as ArrayList<*>
                AppUtils.logDebug("GamesAdapter", "Binding $position ${itemList[position]}")
                val item = itemList[position]
                // Items are either Category headers or Game tiles. An item of any other type
                // leaves the tile untouched.
                if (item is Games.Category) {
                    val tvCat = tile.findViewById<TextView>(R.id.title)
                    if (tvCat != null) {
                        tvCat.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconRes, 0, 0, 0)
                        val game = item.games.firstOrNull()
                        // The localized category name comes from the first game. With an empty
                        // games list it falls back to item.name.
                        val name = game?.getLocalCategoryName() ?: item.name
                        tvCat.text = name
                    }
                    val btnMore = tile.findViewById<Button>(R.id.show_all_games_btn)
                    // ClickActionListener kind 12 gets the button and the category. Game tiles
                    // below use kind 13 with the game and the tile.
                    btnMore?.setOnClickListener(ClickActionListener(12, btnMore, item))
                } else if (item is Games.Game) {
                    tile.setOnClickListener(ClickActionListener(13, item, tile))
                    val ivGame = tile.findViewById<ImageView>(R.id.game_icon)
                    if (ivGame != null) {
                        val square = item.assets?.square
                        if (square != null) {
                            // The dimension is in pixels and toInt truncates it, so 12.7 px
                            // becomes a 12 px corner radius.
                            val radius = ivGame.context.resources.getDimension(R.dimen.game_icon_radius).toInt()
                            Glide.with(ivGame).load(Uri.parse(square)).transform(CenterCrop(), RoundedCorners(radius)).into(ivGame)
                        } else {
                            // Clearing the view when there is no square asset stops a reused tile
                            // from keeping an image that was loaded for an earlier game.
                            Glide.with(ivGame).clear(ivGame)
                        }
                    }
                    val tvGame = tile.findViewById<TextView>(R.id.title)
                    tvGame?.text = item.getLocalName()
                }
            }
            3 -> {
                val status = first as BillingResult
                val iap = second as List<*>
                val activity = b as CoinsPurchaseActivity
                // A finishing activity skips everything, including the refresh at the end.
                val isFinishing = activity.isFinishing()
                if (!isFinishing) {
                    val code = status.responseCode
                    // Play Billing response code 0 is OK and 1 is USER_CANCELED. Cancellation
                    // shows nothing and only refreshes.
                    if (code == 0) {
                        var walletRes = R.drawable.wallet_icon
                        val products = iap.iterator()
                        // The loop keeps the wallet icon of the last purchase. For purchases of
                        // the 1k and then the 12k product, the dialog shows wallet_icon_3. An
                        // empty list leaves the result unset and shows the default wallet_icon.
                        while (products.hasNext()) {
                            val purchase = products.next() as Purchase
                            // RESULT_OK is set once per purchase, so it is set only when at least
                            // one purchase arrived.
                            activity.setResult(Activity.RESULT_OK)
                            val productId = purchase.products.firstOrNull()
                            walletRes = when (productId) {
                                "com.soltetix.hide.sms.coins.1k" -> R.drawable.wallet_icon_1
                                "com.soltetix.hide.sms.coins.4k" -> R.drawable.wallet_icon_2
                                "com.soltetix.hide.sms.coins.12k" -> R.drawable.wallet_icon_3
                                else -> R.drawable.wallet_icon
                            }
                        }
                        // The popup is fully configured (colors, no extra view, shop button,
                        // confetti) before showDialog, with CoinsPurchaseAction kind 2 run on
                        // close.
                        val messagePopup = MultiTypeHolder(activity, walletRes, activity.getString(R.string.text_congratulations), activity.getString(R.string.text_coins_added))
                        messagePopup.resetColors()
                        messagePopup.setExtraView(null)
                        val shopString = activity.getString(R.string.text_shop)
                        messagePopup.setupButtonWithIcon(shopString, 0, null)
                        messagePopup.showConfetti()
                        val coinsPurchaseCloseCallback = CoinsPurchaseAction(activity, 2)
                        messagePopup.showDialog(onClose = coinsPurchaseCloseCallback)
                        val buttonPopup = messagePopup.getButton()
                        // Resetting the scale to 1 first gives the pulse a fixed base. It then
                        // grows to 1.1 over 500 ms, reverses and repeats forever.
                        buttonPopup.setScaleX(1.0f)
                        buttonPopup.setScaleY(1.0f)
                        val animationPopup = ObjectAnimator.ofPropertyValuesHolder(buttonPopup, PropertyValuesHolder.ofFloat("scaleX", 1.1f), PropertyValuesHolder.ofFloat("scaleY", 1.1f))
                        animationPopup.setDuration(500L)
                        animationPopup.repeatMode = ValueAnimator.REVERSE
                        animationPopup.repeatCount = ValueAnimator.INFINITE
                        animationPopup.start()
                    } else if (code != 1) {
                        // For example, a debug message "Error" with code 6 is shown as "Error
                        // (6)".
                        val debugMessage = status.debugMessage + " ($code)"
                        Snackbar.make(activity.binding.anchorView as ImageView, debugMessage, Snackbar.LENGTH_LONG).show()
                    }
                    // The refresh runs after every response code, including success and
                    // cancellation.
                    activity.refresh()
                }
            }
            4 -> {
                val billingResult = first as BillingResult
                val activity = b as PremiumActivity
                if (!activity.isFinishing()) {
                    // The trial container is hidden first. Only response code 7 shows it again.
                    activity.binding.getTrialContainer().visibility = View.GONE
                    when (billingResult.responseCode) {
                        0 -> {
                            AppUtils.logEvent(activity, App.AnalyticsEvent.PremiumPurchased)
                            activity.showMessageDialog(R.string.text_premium_congratulations, R.string.text_premium_version_connected)
                        }
                        1 -> {
                        }
                        // Code 7 is Play Billing ITEM_ALREADY_OWNED. It shows the trial container
                        // again and runs the daily reminder check with PremiumResultCallback kind
                        // 1.
                        7 -> {
                            activity.binding.getTrialContainer().visibility = View.VISIBLE
                            checkDailyReminder(activity, PremiumResultCallback(1, activity))
                        }
                        else -> {
                            val payload = activity.binding.payload as EmojiTabsBinding?
                            // Anchors on the close button of the phone binding when present.
                            // Otherwise secondary (the tablet binding) must be non-null.
                            val snackTarget = if (payload != null) payload.closeButton else (activity.binding.secondary as WifiDirectManager).handler
                            Snackbar.make(snackTarget as ImageButton, billingResult.debugMessage + " (${billingResult.responseCode})", Snackbar.LENGTH_LONG).show()
                        }
                    }
                }
            }
            5 -> {
                val billingResult = first as BillingResult
                val activity = b as PremiumSaleActivity
                if (!activity.isFinishing()) {
                    when (billingResult.responseCode) {
                        // A successful purchase closes the sale screen. Cancellation (1) does
                        // nothing, and other codes show a snackbar anchored on the buy button.
                        0 -> activity.finish()
                        1 -> {
                        }
                        else -> {
                            val message = billingResult.debugMessage + " (${billingResult.responseCode})"
                            Snackbar.make(activity.binding.buyButton as Button, message, Snackbar.LENGTH_LONG).show()
                        }
                    }
                }
            }
            6 -> {
                val view = first as View
                val position = second as Int
                val stickerSet = (b as StickerSetActivity).stickerSet
                // The item at this position of the activity's current sticker set is bound into
                // the given view.
                StickerBinder.bind(view as ImageView, stickerSet, position, false)
            }
            else -> {
                val sequence = first as CharSequence
                val currentIndex = second as Int
                // The target is the list of String delimiters to search for.
                val delimitersList = b as List<*>
                // Finds the first delimiter at or after currentIndex; the result is its index and length.
                var found: Pair<Int, String>? = null
                // A single delimiter takes the direct indexOf path. With no match, found stays
                // null.
                if (delimitersList.size == 1) {
                    val delimiter = delimitersList.single() as String
                    val index = sequence.indexOf(delimiter, currentIndex)
                    if (index >= 0) {
                        found = Pair(index, delimiter)
                    }
                } else {
                    // The range runs up to and including sequence.length and starts at 0 when
                    // currentIndex is negative.
                    val indices = currentIndex.coerceAtLeast(0)..sequence.length
                    if (sequence is String) {
                        for (index in indices) {
                            // At each index the first delimiter in list order that matches wins.
                            // With ["ab", "a"] on "xab" from 0, index 1 matches "ab", giving (1,
                            // 2).
                            val matching = delimitersList.firstOrNull { (it as String).regionMatches(0, sequence, index, it.length, false) } as String?
                            if (matching != null) {
                                found = Pair(index, matching)
                                break
                            }
                        }
                    } else {
                        for (index in indices) {
                            val matching = delimitersList.firstOrNull { (it as String).regionMatches(0, sequence, index, it.length, false) } as String?
                            if (matching != null) {
                                found = Pair(index, matching)
                                break
                            }
                        }
                    }
                }
                // The delimiter string is turned into its length, so the caller gets (index,
                // length). For "a,b;c" with [",", ";"] from 2, the result is (3, 1).
                return found?.let { Pair(it.first, it.second.length) }
            }
        }
        // Every handler kind except the delimiter search ends here with Unit.
        return Unit
    }
}
