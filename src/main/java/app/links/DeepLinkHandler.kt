package app.links

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.lock.CalculatorActivity
import com.soltetix.messenger.lock.PasswordActivity

/**
 * Shows the lock when the app is opened while a password is set, handing the link (data and
 * extras) on to it. Within the grace time that BaseActivity.startActivityTimed sets, no lock is
 * shown.
 */
object DeepLinkHandler {
    fun handle(activity: Activity, data: Uri?, extras: Bundle?) {
        val app = AppUtils.getApp(activity)
        if (app.prefs.password == null || System.currentTimeMillis() < app.lastSyncTime) {
            return
        }
        val lock = if (AppUtils.isRocketCalculatorEnabled) CalculatorActivity::class.java else PasswordActivity::class.java
        activity.startActivity(Intent(activity, lock)
            .setData(data)
            .putExtras(extras ?: Bundle())
            .putExtra("com.soltetix.messenger.EXTRA_UNLOCKING", true)
            .putExtra("com.soltetix.messenger.EXTRA_MODE", if (app.prefs.prefs.getBoolean("passwordEmoji", false)) 1 else 0))
    }
}
