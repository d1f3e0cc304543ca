package app.ui

import android.content.Intent
import app.actions.BaseActivity
import app.util.tracing.StreamUtils
import com.soltetix.messenger.App
import com.soltetix.messenger.R

/**
 * Action of one of the app's own promotions. kind 0 asks for a rating on the screen in front
 * (the review flow marks ratedApp); kind 1 is the share promotion: it marks promoDone and offers
 * the app link to share.
 */
class CustomAdAction(val app: App, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> (app.currentActivity as? BaseActivity)?.let { StreamUtils.rateApp(it) }
            else -> {
                app.prefs.prefs.edit().putBoolean("promoDone", true).apply()
                val share = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, app.getString(R.string.share_app, app.getString(R.string.release_package)))
                app.startActivity(Intent.createChooser(share, app.getString(R.string.action_share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
