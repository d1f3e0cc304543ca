/*
 * Acts as a callback whose behaviour depends on type. Type 0 clicks the activity's serviceType
 * view, types 1 and 4 and any other unlisted value finish the activity, and type 3 grants a
 * 100-coin reward. The reward path credits the coins, logs the event, sets the result, then shows
 * a MultiTypeHolder alert. Its close button, extra button and dismissal are new
 * CoinsPurchaseAction instances of types 4, 0 and 1, so each later user action re-enters invoke.
 */
package premium.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.media.MediaPlayer
import android.widget.LinearLayout
import app.media.MultiTypeHolder
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.premium.CoinsPurchaseActivity

class CoinsPurchaseAction(val activity: CoinsPurchaseActivity, val type: Int) : () -> Unit {

    override fun invoke() {
        when (type) {
            0 -> {
                (activity.binding.serviceType as LinearLayout).performClick()
            }
            1 -> {
                activity.finish()
            }
            3 -> {
                activity.apply {
                    app.prefs.coins = app.prefs.coins + 100
                    updateCoins()
                    AppUtils.logEvent(
                        this,
                        App.AnalyticsEvent.CoinsPurchased,
                        "amount",
                        "" + 100
                    )
                    // The result has to be set before a later finish() from type 1 or 4 for the
                    // calling screen to receive it.
                    setResult(Activity.RESULT_OK)
                    val title = getString(R.string.fc_reward_received)
                    val message = getString(R.string.purchase_success_message2, 100)
                    val holder = MultiTypeHolder(this, R.drawable.reward_view, title, message)

                    holder.resetColors()
                    holder.setupCloseButton(CoinsPurchaseAction(this, 4))
                    holder.setupButtonWithIcon(
                        getString(R.string.invite_friends),
                        R.drawable.ic_add_24dp,
                        CoinsPurchaseAction(this, 0)
                    )
                    holder.showConfetti()
                    holder.showAlert(onDismiss = CoinsPurchaseAction(this, 1))
                    // Scale is reset to 1 first, so the button then pulses between 1 and 1.1,
                    // taking 500 ms each way and reversing without end.
                    holder.getButton().apply {
                        scaleX = 1f
                        scaleY = 1f
                        val anim1 = ObjectAnimator.ofPropertyValuesHolder(
                            this,
                            PropertyValuesHolder.ofFloat("scaleX", 1.1f),
                            PropertyValuesHolder.ofFloat("scaleY", 1.1f)
                        );
                        anim1.duration = 500;
                        anim1.repeatMode = ObjectAnimator.REVERSE;
                        anim1.repeatCount = ObjectAnimator.INFINITE;
                        anim1.start()
                    }
                    // The player releases itself in its completion listener once the sound ends,
                    // so nothing here keeps a reference to it.
                    MediaPlayer.create(this, R.raw.coins_purchased).apply { setOnCompletionListener { it.release() }; start() }
                }
            }
            else -> {
                activity.finish()
            }
        }
    }

}
