package app.contacts

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.airmsg.AirMsgActivity
import com.soltetix.messenger.main.MainActivity
import com.soltetix.messenger.main.ProfileActivity
import com.soltetix.messenger.premium.PremiumSaleActivity

/**
 * Clicks of the main screen's header buttons and tip banner, chosen by kind. Odd/even pairs of
 * kinds 1-9 and 11 are a tip's own click and its close button.
 */
class MainMenuClickListener(private val activity: MainActivity, private val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        val prefs = activity.app.prefs
        when (kind) {
            0 -> activity.startActivity(Intent(activity, ProfileActivity::class.java))
            // Set default app tip; the result arrives in MainActivity.onActivityResult, code 1.
            1 -> activity.app.requestDefaultSmsApp(activity, 1)
            3 -> {
                prefs.setFeatureSeen("notificationSettings")
                hideTip()
                activity.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                )
            }
            4 -> {
                prefs.setFeatureSeen("notificationSettings")
                hideTip()
            }
            5 -> {
                prefs.setFeatureSeen("allowBackgroundActivity")
                hideTip()
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
                )
            }
            6 -> {
                prefs.setFeatureSeen("allowBackgroundActivity")
                hideTip()
            }
            // The intruder tip loaded an interstitial; it is shown before the intruder list opens.
            7 -> {
                hideTip()
                activity.showInterstitial(false) { MainActivityAction(activity, 4).invoke() }
            }
            8 -> {
                prefs.prefs.edit().putLong("lastIntrudersViewed", System.currentTimeMillis()).apply()
                hideTip()
            }
            // Telegram gives free messages: the profile screen opens on its switch.
            9 -> {
                prefs.setFeatureSeen("telegram")
                hideTip()
                MainActivityNavigator(activity, 1).run()
            }
            11 -> {
                prefs.setFeatureSeen("telegram")
                hideTip()
            }
            10 -> activity.showCoinsDialog(true)
            12 -> activity.showDailyGiftDialog(true)
            14 -> MainActivityNavigator(activity, 0).run()
            15 -> {
                val intent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(
                        Intent.EXTRA_TEXT,
                        activity.getString(R.string.share_app, activity.getString(R.string.release_package))
                    )
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share)))
            }
            16 -> {
                prefs.setFeatureSeen("airMsg")
                activity.startActivity(Intent(activity, AirMsgActivity::class.java))
            }
            17 -> {
                AppUtils.logEvent(activity, App.AnalyticsEvent.PremiumSaleShow)
                activity.startActivity(Intent(activity, PremiumSaleActivity::class.java))
            }
            // 2 closes the default app tip and 13 the in-app update card.
            else -> hideTip()
        }
    }

    private fun hideTip() {
        activity.binding.tipContainer.visibility = View.GONE
    }
}
