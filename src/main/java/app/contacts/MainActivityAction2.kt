package app.contacts

import android.content.Intent
import com.soltetix.messenger.main.MainActivity
import com.soltetix.messenger.premium.CoinsPurchaseActivity

/**
 * Buttons and dismissal of the daily gift (kinds 0 close, 1 cancel) and coins dialogs (kinds 2
 * button, 3 cancel). When [adRequested] the dialog had loaded an interstitial, which is shown now.
 * The coins button of a paid claim ("get coins") opens the coins shop instead.
 */
class MainActivityAction2(
    private val adRequested: Boolean,
    private val activity: MainActivity,
    private val kind: Int
) : () -> Unit {

    override fun invoke() {
        if (kind == 2 && !adRequested) {
            activity.startActivity(Intent(activity, CoinsPurchaseActivity::class.java))
        } else if (adRequested) {
            activity.app.adManager.showInterstitialAd(activity) {}
        }
    }
}
