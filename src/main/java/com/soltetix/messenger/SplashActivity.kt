/*
 * Splash screen that holds the user until two conditions clear: the App's background loading and
 * an optional app-open ad. continueOnCreate can be reached from four paths: the direct fast path,
 * the loading-finished broadcast, the ad callback and a 5-second timeout. It returns early until
 * both backgroundLoading and showingOpenAd are false. Once past that guard, it updates start
 * counters in preferences and may trigger an hourly message re-sync. It then finishes and hands
 * off to MainActivity, or to DeepLinkHandler when a password is set.
 */
package com.soltetix.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.soltetix.messenger.db.SyncService
import com.soltetix.messenger.main.MainActivity
import app.actions.BaseActivity
import app.util.ContextUtils
import app.links.DeepLinkHandler
import java.util.Date

class SplashActivity : BaseActivity() {
    /**
     * Copied from App in onCreate and cleared only by backgroundLoadingReceiver.
     */
    var backgroundLoading = false
    /**
     * True from the ad request until the ad callback or the 5-second timeout clears it.
     */
    var showingOpenAd = false
    val backgroundLoadingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            backgroundLoading = false
            continueOnCreate()
        }
    }

    override val isNotDefaultSmsApp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val sdk = Build.VERSION.SDK_INT
        // No compat splash screen on API 31 and 32
        if (sdk != Build.VERSION_CODES.S && sdk != Build.VERSION_CODES.S_V2) {
            val splashScreen = installSplashScreen()
            // Returning false lets the system splash go away at once instead of being held on
            // screen.
            splashScreen.setKeepOnScreenCondition { false }
        }
        // installSplashScreen has to run before super.onCreate, which is why the splash setup
        // comes first.
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_splash, null, false)
        // Fails early with the resource name if the layout has no progressBar view.
        if (view.findViewById<ProgressBar?>(R.id.progressBar) == null) {
            val resourceName = view.resources.getResourceName(R.id.progressBar)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }
        // The layout root must be a ConstraintLayout, or this cast throws.
        setContentView(view as ConstraintLayout)
        logFirstOpen("Splash")
        app.startupTimer.begin("Splash create", false)

        backgroundLoading = app.backgroundLoading
        val adManager = AppUtils.getApp(this).adManager
        // Fast path, taken when nothing is loading in the background and the ad unit string is
        // empty. Here no receiver is registered and no ad or timeout is scheduled.
        if (!backgroundLoading && ContextUtils.appContext.getString(R.string.splash_app_open_ad_unit).isEmpty()) {
            continueOnCreate()
            app.startupTimer.end("Splash create")
            return
        }
        // Registered before the ad is shown, so that the end of background loading also retries
        // continueOnCreate.
        LocalBroadcastManager.getInstance(this).registerReceiver(backgroundLoadingReceiver, IntentFilter("com.soltetix.messenger.ACTION_BACKGROUND_LOADING_FINISHED"))

        // Set before the ad request, so any continueOnCreate call made in the meantime waits.
        showingOpenAd = true
        adManager.showAppOpenAd(this) {
            showingOpenAd = false
            continueOnCreate()
        }

        // Timeout path: after 5 seconds without the ad callback, the flag is cleared and the ad
        // manager's pending callback is dropped before continuing. If background loading is still
        // running, continueOnCreate keeps waiting for the receiver.
        Handler(Looper.getMainLooper()).postDelayed({
            if (showingOpenAd) {
                showingOpenAd = false
                adManager.pendingAppOpenCallback = null
                continueOnCreate()
            }
        }, 5000L)
        app.startupTimer.end("Splash create")
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backgroundLoadingReceiver)
    }

    fun continueOnCreate() {
        if (isFinishing || backgroundLoading || showingOpenAd) {
            // With both flags set, the message reads "Waiting to finish background loading showing
            // open ad".
            AppUtils.logDebug("SplashActivity.continueOnCreate", if (isFinishing) "Activity is finishing(-ed)" else "Waiting to finish" + (if (backgroundLoading) " background loading" else "") + (if (showingOpenAd) " showing open ad" else ""))
            return
        }

        // Counted only once the guard has passed, so each splash run adds one.
        val appStartCount = app.prefs.prefs.getInt("appStartCount", 0)
        app.prefs.prefs.edit().putInt("appStartCount", appStartCount + 1).apply()
        val now = App.dateFormat.format(Date())
        // The day is formatted by App.dateFormat. On the same day the daily counter goes up by
        // one; on a new day it resets to 1 under the new date.
        if (app.prefs.prefs.getString("appStartDailyDay", null) == now) {
            app.prefs.prefs.edit().putInt("appStartDailyCount", app.prefs.prefs.getInt("appStartDailyCount", 0) + 1).apply()
        } else {
            app.prefs.prefs.edit().putString("appStartDailyDay", now).putInt("appStartDailyCount", 1).apply()
        }

        if (app.hasAllPermissions()) {
            val cache = app.conversationContactCache
            // Re-sync at most once an hour
            if (System.currentTimeMillis() - cache.prefs.prefs.getLong("conversationContactCacheReloaded181031", 0L) > 3600000L) {
                app.startupTimer.begin("Splash reload cache", false)
                AppUtils.logDebug("SplashActivity.reloadCache", "Re-syncing messages (since " + Date(app.prefs.prefs.getLong("conversationContactCacheReloaded181031", 0L)) + ")")
                try {
                    // A failure to start SyncService is dropped, and the cache reload below still
                    // runs.
                    startService(Intent(this, SyncService::class.java))
                } catch (e: Exception) {
                }
                // reload(true) runs off the main thread, so the splash can finish without waiting
                // for it.
                App.runInBackground({ app.conversationContactCache.reload(true) }, null)
            }
        }

        // Both overridePendingTransition(0, 0) calls turn off the close and open animations around
        // the hand-off.
        finish()
        overridePendingTransition(0, 0)
        // Without a password, MainActivity gets the same data and extras. Otherwise
        // DeepLinkHandler gets the data and the extras, or an empty Bundle if there are none.
        if (app.prefs.password == null) {
            startActivity(Intent(this, MainActivity::class.java)
                    .setData(intent.data).putExtras(intent))
        } else {
            DeepLinkHandler.handle(this, intent.data, intent.extras ?: Bundle())
        }
        overridePendingTransition(0, 0)
    }
}
