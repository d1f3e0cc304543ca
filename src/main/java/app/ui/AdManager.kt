/*
 * Loads, holds and shows five ad formats (banner, interstitial, rewarded, native and app-open) for
 * one app instance. Nothing loads until initAds sets initialized, which it does only for
 * non-premium users once consent allows ad requests. After that, each loader starts a request only
 * when its per-format loading flag is clear. Load outcomes feed slotStats and, through
 * recordFailure, the capped errors list. The show methods attach full-screen callbacks before
 * showing, and they call the caller's continuation directly when no ad is available.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.actions.ActionHandler
import app.actions.BaseActivity
import app.actions.MultiTask
import app.actions.Prefs
import app.dispatch.ActionRunnable
import app.emoji.picker.CallbackRunnable
import app.listener.CallbackAdapter
import app.media.MultiTypeHolder
import app.translate.UiCallback
import app.util.ContextUtils
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.SplashActivity
import com.soltetix.messenger.AppUtils.getApp
import com.soltetix.messenger.AppUtils.logDebug as debug
import com.soltetix.messenger.AppUtils.logEvent
import com.soltetix.messenger.main.MainActivity
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class AdManager(val app: App) {
    var appOpenAd: AppOpenAd? = null
    /**
     * Set when an app-open request starts; showAppOpenAd reads it to decide between waiting for
     * the load and giving up.
     */
    var appOpenLoading = false
    /**
     * Holds only the most recent requester: a call to loadBannerAd made while a load is running
     * overwrites it.
     */
    @JvmField var bannerCallback: ((Any?) -> Any?)? = null
    /**
     * loadBannerAd compares this with the current time and treats a banner younger than 60000 ms
     * as recent.
     */
    var bannerLoadTime = 0L
    var bannerLoading = false
    /**
     * Records the orientation the current banner was requested for, so a recent banner is reused
     * only in that same orientation.
     */
    var bannerPortrait = true
    @JvmField var bannerView: AdView? = null
    val consentInfo: ConsentInformation = UserMessagingPlatform.getConsentInformation(app)
    /**
     * Set only by initAds; while it is false, every loader returns early without a request.
     */
    var initialized = false
    @JvmField var interstitialAd: InterstitialAd? = null
    var interstitialLoading = false
    var lastLoadTime = 0L
    var nativeLoading = false
    /**
     * Holds at most one waiter. A second showAppOpenAd call while this is set does not queue and
     * runs its continuation at once.
     */
    var pendingAppOpenCallback: (() -> Unit)? = null
    var pendingSplash: SplashActivity? = null
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Slots are 0 banner, 1 interstitial, 2 rewarded, 3 native and 4 app-open.
     */
    @JvmField val slotStats = arrayOf(
        CounterState(),
        CounterState(),
        CounterState(),
        CounterState(),
        CounterState()
    )
    /**
     * Rolling list of "type: reason" strings that recordFailure keeps to at most ten entries,
     * oldest first.
     */
    @JvmField val errors = ArrayList<String>()
    val initTask = ViewRemover(this, 0)
    val queuedCallbacks = ArrayList<NativeAd>()
    val queuedActions = ArrayList<WeakReference<Refreshable>>()
    @JvmField var rewardedAd: RewardedAd? = null
    /**
     * Cleared at the start of every rewarded load, so a reward from an earlier ad is not carried
     * into the next one.
     */
    @JvmField var rewardEarned = false
    var rewardedLoading = false

    /**
     * If consent does not yet allow requests at construction, initialized stays false and every
     * loader is a no-op until initAds runs again.
     */
    init {
        initAds()
    }

    /**
     * slot selects the slotStats entry per the mapping above. For example, a native failure passes
     * 3 and bumps slotStats[3].failedCount.
     */
    fun recordFailure(type: String, slot: Int, reason: String) {
        debug("AdManager", "$type ad failed to load: $reason")
        logEvent(this.app, App.AnalyticsEvent.AdEvent, "type", type + "Failed")
        this.slotStats[slot].failedCount++
        this.errors.add("$type: $reason")
        // Keep only the ten most recent errors
        while (this.errors.size > 10) {
            this.errors.removeAt(0)
        }
    }

    /**
     * Skipped once ads are initialized. Otherwise UMP refreshes consent info, with the MultiTask
     * as the success listener and the CallbackAdapter as the failure listener.
     */
    fun requestConsent(activity: BaseActivity, action: ActionHandler) {
        if (this.initialized) {
            return
        }
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .setConsentDebugSettings(null)
            .build()
        val taskCount = MultiTask(activity, 4, this, action)
        consentInfo.requestConsentInfoUpdate(activity, params, taskCount, CallbackAdapter(action, 21))
    }

    /** Shows the consent form when one is required (ActionTask kind 11); onDone runs once it closed. */
    fun showConsentForm(activity: Activity, onDone: () -> Any?) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { onDone() }
    }

    fun createMainIntent(openTarget: String): Intent {
        return Intent(app, MainActivity::class.java).addFlags(67108864).putExtra("open", openTarget)
    }

    /**
     * Returns the list position for the native ad at slotIndex, or -1 for none. Groups 3 and 5
     * with slotIndex 2 give 10 in portrait and 6 in landscape; groups 4 and 4 give -1 in portrait
     * and 8 in landscape. Premium users and a config string that fails the pattern also get -1.
     */
    fun getNativeAdPosition(slotIndex: Int, key: String, isPortrait: Boolean): Int {
        if (getApp(this.app).prefs.isPremium) {
            return -1
        }
        val positions = getApp(this.app).remoteConfig.getString("nativeAdsPositions" + key)
        val counterMatch = Prefs.COUNTER_PATTERN.matchEntire(positions)
        if (counterMatch != null) {
            val m = Integer.parseInt(counterMatch.groupValues[1])
            val n = Integer.parseInt(counterMatch.groupValues[2])
            if (m == n && isPortrait) {
                return -1
            }
            val step = if (isPortrait) n else m
            return step * slotIndex
        }
        return -1
    }

    fun initAds() {
        if (getApp(this.app).prefs.isPremium) {
            return
        }
        if (!this.consentInfo.canRequestAds()) {
            return
        }
        this.initialized = true
        // Only banner, interstitial and app-open are fetched up front; native and rewarded ads
        // load only when requested.
        MobileAds.initialize(this.app, AdInitListener())
        loadBannerAd(ActionHandler(this, 20))
        loadInterstitialAd()
        loadAppOpenAd()
    }

    fun loadAppOpenAd() {
        if (!this.initialized) {
            return
        }
        val appOpenId = ContextUtils.appContext.getString(R.string.admob_app_open_id)
        // An empty unit id disables app-open ads; the call also does nothing while a request is
        // running or an ad is already held.
        if (appOpenId.length == 0 || this.appOpenLoading || this.appOpenAd != null) {
            return
        }
        debug("AdManager.loadAppOpenAd", "Loading app-open ad")
        this.appOpenLoading = true
        logEvent(this.app, App.AnalyticsEvent.AdEvent, "type", "AppOpenLoading")
        this.slotStats[4].requestCount++
        val unit = ContextUtils.appContext.getString(R.string.admob_app_open_id)
        AppOpenAd.load(this.app, unit, buildAdRequest().build(), AppOpenAdCallback(this))
    }

    fun loadBannerAd(callback: (Any?) -> Any?) {
        if (!this.initialized) {
            // The callback goes to a posted runnable, so whatever it triggers runs on a later
            // main-loop pass, not inside this call.
            Handler(Looper.getMainLooper()).post(CallbackRunnable(callback, 1))
            return
        }
        val isPortrait = this.app.resources.configuration.orientation == 1
        val oldBanner = this.bannerView
        // Reuse a recently loaded banner if the orientation is unchanged
        if (oldBanner != null && this.bannerPortrait == isPortrait && System.currentTimeMillis() - this.bannerLoadTime < 60000) {
            debug("AdManager.loadBannerAd", "Reusing previous banner")
            Handler(Looper.getMainLooper()).post(ActionRunnable(25, callback, this))
            return
        }
        // The callback is stored before the loading check, so a caller arriving mid-load replaces
        // the earlier callback instead of starting a second load.
        this.bannerCallback = callback
        if (this.bannerLoading) {
            return
        }
        val oldBanner2 = this.bannerView
        // Reaching here with a banner under a minute old means the orientation changed, since a
        // same-orientation banner was reused above. If that banner was never attached, it is
        // counted as a timeout before it is replaced.
        if (oldBanner2 != null && oldBanner2.parent == null && System.currentTimeMillis() - this.bannerLoadTime < 60000) {
            logEvent(this.app, App.AnalyticsEvent.AdEvent, "type", "BannerTimeout")
            this.slotStats[0].timeoutCount++
        }
        this.bannerLoading = true
        this.bannerPortrait = isPortrait
        val banner = AdView(this.app)
        banner.setVisibility(8)
        banner.setAdUnitId(ContextUtils.appContext.getString(R.string.admob_banner_id))
        val metrics = DisplayMetrics()
        (banner.context.getSystemService("window") as WindowManager).defaultDisplay.getMetrics(metrics)
        // The width is in dp, truncated: 1080 px at density 2.75 gives 392.
        banner.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(banner.context, (metrics.widthPixels / metrics.density).toInt()))
        banner.setAdListener(BannerAdListener(this, banner))
        logEvent(this.app, App.AnalyticsEvent.AdEvent, "type", "BannerLoading")
        this.slotStats[0].requestCount++
        banner.loadAd(buildAdRequest().build())
    }

    fun loadInterstitialAd() {
        // A request starts only when none is running and no ad is held; otherwise the call does
        // nothing.
        if (this.initialized && !this.interstitialLoading && this.interstitialAd == null) {
            this.interstitialLoading = true
            logEvent(this.app, App.AnalyticsEvent.AdEvent, "type", "InterstitialLoading")
            this.slotStats[1].requestCount++
            val unit = ContextUtils.appContext.getString(R.string.admob_interstitial_id)
            InterstitialAd.load(this.app, unit, buildAdRequest().build(), InterstitialAdCallback(this))
        }
    }

    fun loadNativeAds() {
        // Unlike the other formats, only the loading flag guards this; there is no held-ad check.
        // loadAds asks for one ad per call.
        if (!this.initialized || this.nativeLoading) {
            return
        }
        this.nativeLoading = true
        debug("AdManager.loadNativeAds", "Loading next ad batch")
        logEvent(this.app, App.AnalyticsEvent.AdEvent, "type", "NativeLoading")
        this.slotStats[3].requestCount++
        val unit = ContextUtils.appContext.getString(R.string.admob_native_id)
        val loader = AdLoader.Builder(this.app, unit)
            .forNativeAd(NativeAdListener(this))
            .withAdListener(NativeAdFailureListener(this))
            .withNativeAdOptions(NativeAdOptions.Builder().setVideoOptions(VideoOptions.Builder().build()).build())
            .build()
        loader.loadAds(buildAdRequest().build(), 1)
    }

    fun loadRewardedAd() {
        if (!this.initialized) {
            return
        }
        val rewardedId = ContextUtils.appContext.getString(R.string.admob_rewarded_id)
        // An empty unit id disables rewarded ads.
        if (rewardedId.length != 0 && !this.rewardedLoading && this.rewardedAd == null) {
            this.rewardedLoading = true
            this.rewardEarned = false
            logEvent(this.app, App.AnalyticsEvent.AdEvent, "type", "RewardedLoading")
            this.slotStats[2].requestCount++
            val unit = ContextUtils.appContext.getString(R.string.admob_rewarded_id)
            RewardedAd.load(this.app, unit, buildAdRequest().build(), RewardedAdCallback(this))
        }
    }

    /**
     * With an ad in hand, it shows immediately. If a load is running and nobody is waiting, the
     * splash and continuation are parked. In every other case, onComplete runs at once.
     */
    fun showAppOpenAd(splash: SplashActivity, onComplete: () -> Unit) {
        val ad = this.appOpenAd
        if (ad == null) {
            if (this.appOpenLoading && this.pendingAppOpenCallback == null) {
                debug("AdManager.showAppOpenAd", "Waiting for ad to finish loading")
                this.pendingAppOpenCallback = onComplete
                this.pendingSplash = splash
                return
            } else {
                debug("AdManager.showAppOpenAd", "App-open is not being loaded, giving up")
                onComplete.invoke()
                return
            }
        }
        // The callback is attached before show, so both dismissal and a failed show reach
        // onComplete.
        ad.setFullScreenContentCallback(AppOpenCallback(this, onComplete))
        ad.show(splash)
    }

    /**
     * Premium users get an empty, zero-padded container. For everyone else, room is reserved
     * before the banner loads. For example, an adaptive height of 50 dp at density 3 gives (50 +
     * 8) × 3 = 174 px, with 24 px of top padding.
     */
    fun showBannerAd(bannerContainer: ViewGroup) {
        if (getApp(this.app).prefs.isPremium) {
            bannerContainer.removeAllViews()
            val params = bannerContainer.layoutParams
            params.height = -2
            bannerContainer.setLayoutParams(params)
            bannerContainer.setPaddingRelative(0, 0, 0, 0)
            return
        }
        val params2 = bannerContainer.layoutParams
        val metrics = DisplayMetrics()
        (this.app.getSystemService("window") as WindowManager).defaultDisplay.getMetrics(metrics)
        val size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.app, (metrics.widthPixels / metrics.density).toInt())
        val sizePx = metrics.density * (size.height + 8)
        params2.height = sizePx.toInt()
        val padding = metrics.density * 8
        bannerContainer.setPaddingRelative(0, padding.toInt(), 0, 0)
        bannerContainer.setLayoutParams(params2)
        debug("AdManager.showBannerAd", "Fetching banner for " + bannerContainer.context.javaClass.simpleName)
        loadBannerAd(UiCallback(bannerContainer, this, 2))
    }

    fun showInterstitialAd(activity: Activity, onComplete: () -> Unit) {
        if (getApp(this.app).prefs.isPremium) {
            onComplete.invoke()
            return
        }
        // With a held ad, the shown count goes up when show is called, not when content appears.
        // Without one, onComplete runs immediately and a load starts for next time.
        if (this.interstitialAd != null) {
            debug("AdManager.showInterstitialAd", "Showing interstitial ad")
            val interstitialAdCallback = this.interstitialAd
            if (interstitialAdCallback != null) {
                interstitialAdCallback.setFullScreenContentCallback(AdCloseCallback(this, onComplete, 0))
            }
            logEvent(this.app, App.AnalyticsEvent.AdEvent, "type", "InterstitialShown")
            this.slotStats[1].shownCount++
            val interstitialAd = this.interstitialAd
            if (interstitialAd != null) {
                interstitialAd.show(activity)
                return
            }
            return
        }
        debug("AdManager.showInterstitialAd", "Interstitial ad not available")
        onComplete.invoke()
        if (!this.interstitialLoading) {
            loadInterstitialAd()
        }
    }

    /**
     * A held ad is shown with close-callback kind 1 and a reward listener. When offline, only a
     * BaseActivity shows the no-internet dialog, and onDismiss is not called. Otherwise a load
     * starts and a spinner dialog waits for the ad.
     */
    fun showRewardedAd(activity: Activity, onDismiss: () -> Unit) {
        val rewardedAdCallback = this.rewardedAd
        if (rewardedAdCallback != null) {
            debug("AdManager.showRewardedAd", "Showing rewarded ad")
            val rewardedAdCallback2 = this.rewardedAd
            if (rewardedAdCallback2 != null) {
                rewardedAdCallback2.setFullScreenContentCallback(AdCloseCallback(this, onDismiss, 1))
            }
            val rewardedAdCallback3 = this.rewardedAd
            if (rewardedAdCallback3 != null) {
                rewardedAdCallback3.show(activity, CallbackAdapter(this, 22))
            }
            logEvent(this.app, App.AnalyticsEvent.AdEvent, "type", "RewardedShown")
            this.slotStats[2].shownCount++
            return
        }
        if (!getApp(this.app).isNetworkConnected) {
            val baseActivity = activity as? BaseActivity
            if (baseActivity != null) {
                baseActivity.showNoInternetDialog()
            }
            return
        }
        if (!this.rewardedLoading) {
            loadRewardedAd()
        }
        // Show a loading dialog that waits for the rewarded ad to become available
        val dismissed = Ref.BooleanRef()
        val startTime = System.currentTimeMillis()
        val fullName = activity.getString(R.string.earn_stars)
        val fullDesc = activity.getString(R.string.loading_prompt)
        val dialog = MultiTypeHolder(activity, 0, fullName, fullDesc)
        // The close button, both alert actions and AdTimeoutRunnable all receive the same
        // dismissed holder.
        dialog.setupCloseButton(FlagSettingAction(dismissed, 0))
        val spinner = (dialog.payload as View).findViewById<View>(R.id.progressBar)
        spinner.setVisibility(0)
        dialog.showAlert(FlagSettingAction(dismissed, 1), FlagSettingAction(dismissed, 2))
        dialog.getButton().setVisibility(8)
        // The holder is filled after construction, so the runnable holds a reference to itself.
        // run() is called directly, so the first check happens before showRewardedAd returns.
        val checkTimeout = Ref.ObjectRef<Runnable>()
        val adTimeoutRunnable: Runnable = AdTimeoutRunnable(dismissed, startTime, dialog, this, activity, onDismiss, checkTimeout)
        checkTimeout.element = adTimeoutRunnable
        adTimeoutRunnable.run()
    }

    companion object {
        @JvmStatic
        fun buildAdRequest(): AdRequest.Builder {
            return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle())
        }
    }
}
