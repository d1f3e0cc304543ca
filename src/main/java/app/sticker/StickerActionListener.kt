package app.sticker

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View

import app.actions.ActionTask
import app.actions.MessengerCallback
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.chat.RecipientInputActivity
import com.soltetix.messenger.premium.CoinsPurchaseActivity
import com.soltetix.messenger.sticker.StickerSetActivity

/**
 * action selects the branch in onClick: 0, 1 and 2 have their own cases, and any other value falls
 * through to the unlock path.
 */
class StickerActionListener(
    val activity: StickerSetActivity,
    val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // Buying coins needs the network, so without a connection a dialog is shown and no
                // screen opens.
                if (!activity.app.isNetworkConnected) {
                    activity.showNoInternetDialog()
                    return
                }
                activity.startActivity(
                    Intent(
                        view.context,
                        CoinsPurchaseActivity::class.java
                    )
                )
                return
            }
            1 -> {
                activity.startActivityTimed(
                    Intent(
                        "android.intent.action.VIEW",
                        Uri.parse(activity.stickerSet.copyrightUrl)
                    ), null
                )
                return
            }
            2 -> {
                // When the caller asked for the screen to finish after sending, the set id goes
                // back as the result instead of opening the recipient picker. Otherwise a SEND
                // intent carries the id and an EXTRA_OPEN_KEYBOARD value of 3 to
                // RecipientInputActivity.
                if (activity.intent.getBooleanExtra(
                        "StickerSetActivity.EXTRA_SEND_FINISHES", false)) {
                    activity.setResult(Activity.RESULT_OK,
                        Intent().putExtra(
                            "StickerSetActivity.EXTRA_STICKER_SET_ID", activity.stickerSet.id)
                    )
                } else {
                    activity.startActivity(
                        Intent(activity, RecipientInputActivity::class.java)
                            .setAction("android.intent.action.SEND")
                            .putExtra("com.soltetix.messenger.chat.EXTRA_STICKER_SET_ID", activity.stickerSet.id)
                            .putExtra("com.soltetix.messenger.chat.EXTRA_OPEN_KEYBOARD", 3)
                    )
                }
                // Both send paths close this screen, and the result set above reaches the caller
                // only because finish follows it.
                activity.finish()
                return
            }
            else -> {
                if (!activity.app.isNetworkConnected) {
                    activity.showNoInternetDialog()
                    return
                }
                // The comparison is strictly greater, so a balance equal to the price is enough: a
                // price of 50 with 50 coins goes ahead and leaves 0, while a price of 150 with 120
                // coins opens the store with request code 1 instead.
                if (activity.stickerSet.price > AppUtils.getApp(activity).prefs.coins) {
                    activity.startActivityForResult(
                        Intent(
                            activity,
                            CoinsPurchaseActivity::class.java
                        ),
                        1
                    )
                    return
                }
                // Unlock the sticker set: notify the activity, pay with coins and finish in the background
                val stickerManager = AppUtils.getApp(activity).stickerManager
                val stickerSet = activity.stickerSet
                val callback = StickerSetActivityCallback(activity, 1)
                val pendingCallbacks = stickerManager.pendingCallbacks
                // Putting the callback under the set id replaces any callback already pending for
                // that set. It is then called at once with 0, before the coins are taken.
                pendingCallbacks[stickerSet.id] = callback
                pendingCallbacks[stickerSet.id]?.invoke(0)
                val app = stickerManager.app
                val prefs = AppUtils.getApp(app).prefs
                // Coins are deducted here, before the background task runs; for example, 120 coins
                // and a price of 50 leave 70.
                prefs.coins = prefs.coins - stickerSet.price
                // The task receives a handler bound to the main looper, which stays tied to the UI
                // thread whatever thread the task runs on.
                val handler = Handler(Looper.getMainLooper())
                App.runInBackground(
                    ActionTask(stickerSet, 9, stickerManager, handler),
                    MessengerCallback(26, stickerManager, stickerSet)
                )
                // The menu is rebuilt as soon as the task is started, not when it finishes.
                activity.invalidateOptionsMenu()
                val imageView = activity.actionView
                if (imageView != null) {
                    // Scale is reset to 1 first, so a repeated click starts the pulse from normal
                    // size rather than from a half-finished scale.
                    imageView.scaleX = 1f
                    imageView.scaleY = 1f
                    val animator = ObjectAnimator.ofPropertyValuesHolder(
                        imageView,
                        *arrayOf(
                            PropertyValuesHolder.ofFloat(
                                "scaleX",
                                1.2f
                            ),
                            PropertyValuesHolder.ofFloat(
                                "scaleY",
                                1.2f
                            )
                        )
                    )
                    animator.duration = 300
                    // Mode 2 is ValueAnimator.REVERSE, and 5 repeats give six 300 ms runs, so the
                    // view grows to 1.2, shrinks back and ends at 1.0 after about 1.8 s.
                    animator.repeatMode = 2
                    animator.repeatCount = 5
                    animator.start()
                    return
                }
            }
        }
    }
}
