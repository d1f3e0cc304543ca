/*
 * Opens one of three system settings screens for a no-connection view: action 0 opens airplane
 * mode, 1 opens Wi-Fi, and any other value opens the mobile network operator screen. Each branch
 * logs its analytics event, starts the screen in a new task when the view's context is a
 * BaseActivity, and then calls the view's onClickedAway callback.
 */
package app.ui

import android.content.Intent
import android.provider.Settings
import android.view.View
import app.actions.BaseActivity
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.utils.NoInternetView

class NoInternetClickListener(val view: View, val noInternetView: NoInternetView, val action: Int) : View.OnClickListener {

    override fun onClick(clickedView: View) {
        when (action) {
            0 -> {
                // If the context is not a BaseActivity, no screen opens, but the event is still
                // logged and the callback still runs.
                AppUtils.logEvent(view.context, App.AnalyticsEvent.NoInternetAirplaneMode)
                (view.context as? BaseActivity)?.startActivityTimed(Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK),null)
                noInternetView.onClickedAway?.invoke()
            }
            1 -> {
                AppUtils.logEvent(view.context, App.AnalyticsEvent.NoInternetWifi)
                (view.context as? BaseActivity)?.startActivityTimed(Intent(Settings.ACTION_WIFI_SETTINGS).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK),null)
                noInternetView.onClickedAway?.invoke()
            }
            else -> {
                AppUtils.logEvent(view.context, App.AnalyticsEvent.NoInternetMobile)
                (view.context as? BaseActivity)?.startActivityTimed(Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK), null)
                noInternetView.onClickedAway?.invoke()
            }
        }
    }
}
