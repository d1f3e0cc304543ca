/*
 * Hosts the main screen: a view pager of tab fragments with a top or bottom tab bar, a header of
 * icon buttons, a single rotating tip banner and an ad banner slot. onCreate builds the views and
 * the pager, and on a fresh launch picks at most one of several startup flows: the premium screen,
 * the daily gift dialog, the rate dialog, or handling the launch intent. onResume recomputes every
 * header button's visibility and the tip banner from prefs and resource flags. onNewIntent routes
 * the "open" deep link to a tab or activity. Results from screens started here come back through
 * onActivityResult and onRequestPermissionsResult, which refresh all fragments once permissions
 * are in place.
 */
package com.soltetix.messenger.main

import app.actions.ActionHandler
import app.actions.BaseActivity
import app.actions.MessengerCallback
import app.actions.StartupTask
import app.contacts.ActionReceiver
import app.contacts.SettingsTabFragment2
import app.contacts.ChatTabsFragment
import app.contacts.ChatListFragment
import app.contacts.ContactListFragment
import app.contacts.FragmentListPagerAdapter
import app.contacts.MainActivityAction
import app.contacts.MainActivityAction2
import app.contacts.MainActivityNavigator
import app.contacts.MainMenuClickListener
import app.contacts.MainPageChangeListener
import app.chat.ui.ChatEventHandler
import app.dispatch.ActionRunnable
import app.games.GamesFragment
import app.listener.CallbackAdapter
import app.wifidirect.LottieListener
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import app.media.MultiTypeHolder
import app.media2.MediaUtils
import app.util.tracing.StreamUtils
import app.util2.AppUtils as SignatureCheck
import app.util.handleActivityResult
import app.util.pulseView
import app.util.showPermissionDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.content.ContextCompat
import databinding.MainBinding
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.ContextUtils
import com.soltetix.messenger.ResourceDownloadService
import androidx.appcompat.widget.TooltipCompat
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.DefaultSmsAppActivity
import com.soltetix.messenger.R
import com.soltetix.messenger.airmsg.AirMsgActivity
import com.soltetix.messenger.backup.SettingsBackupActivity
import com.soltetix.messenger.db.SyncService
import com.soltetix.messenger.lock.SettingsLockActivity
import com.soltetix.messenger.premium.CoinsPurchaseActivity
import com.soltetix.messenger.premium.PremiumActivity
import com.soltetix.messenger.premium.PremiumSaleActivity
import com.soltetix.messenger.sticker.StickerSetActivity
import com.soltetix.messenger.sticker.StickerStoreFragment
import com.google.android.gms.tasks.Task
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.airbnb.lottie.LottieAnimationView
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.viewpager.widget.ViewPager
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Resource booleans are read through ContextUtils.appContext on every use, so the same flag gives
 * the same answer in every method and in the bannerContainer and tabLayout getters.
 */
class MainActivity : BaseActivity() {

    /**
     * Assigned in onCreate before setContentView; any method that runs before onCreate would throw
     * UninitializedPropertyAccessException here.
     */
    lateinit var binding: MainBinding
    /**
     * Created near the end of onCreate, which runs before the first onResume, so showPromptBanner
     * can always use it when it reaches the update check.
     */
    lateinit var appUpdateManager: AppUpdateManager
    /**
     * Stays null until showPromptBanner finds no tip to show; once set, showPromptBanner no longer
     * issues another update-info request for this activity instance.
     */
    var updateInfoTask: Task<*>? = null
    var pendingRequestCode = 0
    /**
     * Registered in onStart and unregistered in onStop, so it only receives broadcasts while the
     * activity is started.
     */
    val airMsgStatusReceiver = ActionReceiver(this, 0)
    val premiumChangedReceiver = ActionReceiver(this, 1)

    /**
     * Fixed to false for this screen, whatever the device's actual default SMS app is.
     */
    override val isNotDefaultSmsApp: Boolean
        get() = false

    /**
     * claimedForFree picks between the daily free claim and a plain grant of 50 coins; either way
     * the same dialog is then built, with the icon, button text and button icon changing by that
     * flag.
     */
    fun showCoinsDialog(claimedForFree: Boolean) {
        // The free branch writes three keys in one batch, so the balance, the claim counter and
        // the claim day change together. Example: coins 120 and freeCoinsClaimedTimes 0 become 170
        // and 1, and freeCoinsClaimedDay becomes today's date in App.dateFormat. If
        // canClaimFreeCoins is false, nothing is written, but the event is still logged and the
        // dialog still opens.
        if (claimedForFree) {
            val p = app.prefs
            if (p.canClaimFreeCoins) {
                val sp = p.prefs
                sp.edit()
                    .putInt("coins", p.coins + 50)
                    .putInt("freeCoinsClaimedTimes", sp.getInt("freeCoinsClaimedTimes", 0) + 1)
                    .putString("freeCoinsClaimedDay", App.dateFormat.format(Date()))
                    .apply()
            }
        } else {
            // The non-free branch adds 50 through the coins setter, with no claim limit and no
            // counter.
            val p = app.prefs
            p.coins = p.coins + 50
        }
        AppUtils.logEvent(this, App.AnalyticsEvent.CoinsPurchased, "amount", "50")
        // The interstitial is only preloaded on the free path and when the disableInterstitialAds
        // resource flag is off.
        if (claimedForFree && !ContextUtils.appContext.resources.getBoolean(R.bool.disableInterstitialAds)) {
            app.adManager.loadInterstitialAd()
        }

        // The free claim shows a single coin icon; the other path shows the coins pack.
        val iconRes: Int = if (claimedForFree) R.drawable.ic_price_coin else R.drawable.ic_coins_pack
        val title = getString(R.string.coinsTitle)
        // The amount shown is the 50 that both paths add.
        val message = getString(R.string.coinsMessage, 50)
        val multiTypeHolder = MultiTypeHolder(this, iconRes, title, message)
        multiTypeHolder.resetColors()
        multiTypeHolder.setupCloseButton(null)

        // The icon grows from 10% to full size around its own centre.
        val scaleAnimation = ScaleAnimation(
            0.1f, 1.0f, 0.1f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        // With an overshoot tension of 3, the icon grows past full size before settling back over
        // the one-second animation.
        scaleAnimation.interpolator = OvershootInterpolator(3.0f)
        scaleAnimation.duration = 1000L
        (multiTypeHolder.payload as View).findViewById<ImageView>(R.id.image).startAnimation(scaleAnimation)

        // Only the free claim gets a thumbs-up icon on its button; 0 means no icon.
        val buttonText = getString(if (claimedForFree) R.string.ok_500 else R.string.getCoinsButton)
        multiTypeHolder.setupButtonWithIcon(
            buttonText,
            if (claimedForFree) R.drawable.ic_thumb_up else 0,
            MainActivityAction2(claimedForFree, this, 2)
        )
        multiTypeHolder.setupCancelButton(
            getString(R.string.sticker_set_no_thanks),
            MainActivityAction(this, 3)
        )
        multiTypeHolder.showConfetti()
        multiTypeHolder.showAlert(
            null,
            MainActivityAction2(claimedForFree, this, 3)
        )

        // The main button is reset to scale 1 and then pulses between 1.0 and 1.1, 500 ms each
        // way, reversing with no end. Nothing here stops the animator; it lasts as long as the
        // dialog's button view.
        val button = multiTypeHolder.getButton()
        button.scaleX = 1.0f
        button.scaleY = 1.0f
        val scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.1f)
        val scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.1f)
        val animator = ObjectAnimator.ofPropertyValuesHolder(button, scaleX, scaleY)
        animator.duration = 500L
        animator.repeatMode = ValueAnimator.REVERSE
        animator.repeatCount = ValueAnimator.INFINITE
        animator.start()

        // The coins button is hidden right after a claim; onResume decides its visibility again
        // the next time the screen resumes.
        binding.coinsButton.visibility = View.GONE
        // MediaPlayer.create returns null when the sound can't be prepared, and the safe call then
        // skips playback. The player releases itself once the sound finishes, so no reference is
        // kept.
        if (app.prefs.isInappSounds) {
            MediaPlayer.create(this, R.raw.take_idata)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        }
    }

    /**
     * The indicator is shown only while app.airMsg has at least one peer. The animation pauses
     * only when the feature has been seen and there are no peers; an unseen feature keeps playing
     * even while hidden.
     */
    fun updateAirMsgIndicator() {
        val airMsgSeen = app.prefs.isFeatureSeen("airMsg")
        val count = app.airMsg.peers.size
        val isEmpty = count == 0
        binding.airMsgAnimation.visibility = if (isEmpty) View.GONE else View.VISIBLE
        if (airMsgSeen && isEmpty) {
            binding.airMsgAnimation.pauseAnimation()
        } else {
            binding.airMsgAnimation.playAnimation()
        }
        // KeyPath("**") matches every layer in the animation, so the listener's colour filter
        // covers the whole animation; the listener gets whether peers exist, so the colour can
        // follow that state.
        val keyPath = KeyPath("**")
        val filterType = LottieProperty.COLOR_FILTER
        val listener = LottieListener(this, !isEmpty, 1)
        val animationView = binding.airMsgAnimation
        // Each call adds another value callback to the view for the same key path and property.
        animationView.addValueCallback(keyPath, filterType, listener)
    }

    /**
     * Tips are tried in a fixed order and the first whose conditions hold is shown, followed by
     * return, so at most one tip fills the shared container per call. Without all permissions
     * nothing runs, and the container keeps whatever state it had before.
     */
    fun showPromptBanner() {
        if (app.hasAllPermissions()) {
            val intruderRecords = app.prefs.intruderRecords
            // First priority: prompt to become the default SMS app, when the resource flag allows
            // it and the app is not yet the default.
            if (ContextUtils.appContext.resources.getBoolean(R.bool.show_default_app_tip) && !app.isDefaultSmsApp()) {
                binding.tipContainer.visibility = View.VISIBLE
                binding.tipIcon.setImageResource(R.drawable.enable_permissions)
                binding.tipText.text = getString(
                    R.string.setDefaultAppTip,
                    getString(R.string.app_name)
                )
                binding.tipButton.text = getString(R.string.setDefaultAppButton)
                val color = ContextCompat.getColor(this, R.color.colorPrimary)
                binding.tipButton.setTextColor(color)
                binding.tipContainer.setOnClickListener(MainMenuClickListener(this, 1))
                binding.tipCloseButton.setOnClickListener(MainMenuClickListener(this, 2))
                return
            }

            // Notification settings tips are only offered on API 26 and above, and only until the
            // "notificationSettings" feature is marked seen.
            if (Build.VERSION.SDK_INT >= 26 && ContextUtils.appContext.resources.getBoolean(R.bool.showNotificationSettingsTip) && !app.prefs
                    .isFeatureSeen("notificationSettings")
            ) {
                binding.tipContainer.visibility = View.VISIBLE
                binding.tipIcon.setImageResource(R.drawable.ic_import_export_500dp)
                binding.tipText.text = getString(R.string.backgroundAppTip)
                binding.tipButton.text = getString(R.string.notificationSettingsButton)
                val color = ContextCompat.getColor(this, R.color.colorAccent)
                binding.tipButton.setTextColor(color)
                binding.tipContainer.setOnClickListener(MainMenuClickListener(this, 3))
                binding.tipCloseButton.setOnClickListener(MainMenuClickListener(this, 4))
                return
            }

            // The manufacturer is lowercased before the check so the match against the three
            // listed names ignores case.
            val manufacturer = Build.MANUFACTURER.lowercase()
            if (ContextUtils.appContext.resources.getBoolean(R.bool.showBackgroundActivityTip) && arrayOf("huawei", "oppo", "xiaomi").contains(
                    manufacturer
                ) && !app.prefs.isFeatureSeen("allowBackgroundActivity")
            ) {
                binding.tipContainer.visibility = View.VISIBLE
                binding.tipIcon.setImageResource(R.drawable.enable_background_activity)
                binding.tipText.text = getString(R.string.backgroundActivityTip)
                binding.tipButton.text = getString(R.string.backgroundActivityButton)
                val color = ContextCompat.getColor(this, R.color.orange)
                binding.tipButton.setTextColor(color)
                binding.tipContainer.setOnClickListener(MainMenuClickListener(this, 5))
                binding.tipCloseButton.setOnClickListener(MainMenuClickListener(this, 6))
                return
            }

            // Needs both intruder resource flags and at least one recorded intruder before any
            // record is examined.
            if (ContextUtils.appContext.resources.getBoolean(R.bool.enableIntruderSelfie)
                && ContextUtils.appContext.resources.getBoolean(R.bool.showEnableIntruderSelfieTip)
                && intruderRecords.isNotEmpty()
            ) {
                // lastIntrudersViewed defaults to 0, so with no stored value any record with a
                // positive time counts as new. Example: with 1000 stored, records at 900 and 1500
                // make find return the 1500 record, and the tip shows.
                val lastIntrudersViewed = app.prefs.prefs.getLong("lastIntrudersViewed", 0L)
                val hasNewIntruder = intruderRecords.find { it.time > lastIntrudersViewed }
                if (hasNewIntruder != null) {
                    binding.tipContainer.visibility = View.VISIBLE
                    binding.tipIcon.setImageResource(R.drawable.ic_baseline_multimedia_wtf_512dp)
                    binding.tipText.text = getString(R.string.intruderSelfieNotification)
                    binding.tipButton.text = getString(R.string.intruderSelfieButtonViewIntruders)
                    val color = ContextCompat.getColor(this, R.color.biscay)
                    binding.tipButton.setTextColor(color)
                    binding.tipContainer.setOnClickListener(MainMenuClickListener(this, 7))
                    binding.tipCloseButton.setOnClickListener(MainMenuClickListener(this, 8))
                    // Only this tip also preloads an interstitial ad.
                    app.adManager.loadInterstitialAd()
                    return
                }
            }

            // Offered while app.telegram.isConfigured is false and the "telegram" feature hasn't
            // been marked seen.
            if (ContextUtils.appContext.resources.getBoolean(R.bool.showShareTelegramTip) &&
                !app.telegram.isConfigured && !app.prefs.isFeatureSeen("telegram")) {
                binding.tipContainer.visibility = View.VISIBLE
                binding.tipIcon.setImageResource(R.drawable.enable_telegram)
                binding.tipText.text = getString(R.string.shareTelegramDescription)
                binding.tipButton.text = getString(R.string.shareTelegramButton)
                val color = ContextCompat.getColor(this, R.color.colorTelegramPrimary)
                binding.tipButton.setTextColor(color)
                binding.tipContainer.setOnClickListener(MainMenuClickListener(this, 9))
                binding.tipCloseButton.setOnClickListener(MainMenuClickListener(this, 11))
                return
            }

            // No tip qualified, so the container is hidden before the optional update check.
            binding.tipContainer.visibility = View.GONE
            if (ContextUtils.appContext.resources.getBoolean(R.bool.updateAvailableNotification)) {
                // The update-info request is made only once; its success listener carries on
                // asynchronously after this method has returned.
                if (updateInfoTask == null) {
                    updateInfoTask = appUpdateManager.appUpdateInfo.addOnSuccessListener(CallbackAdapter(ActionHandler(this, 11), 7))
                    return
                }
            }
        }
    }

    /**
     * With a null argument, the fragment on the pager's current page is used.
     */
    fun updateBannerVisibility(localfragment: SettingsTabFragment2?) {
        var fragment = localfragment
        if (fragment == null) {
            val pagerAdapter = binding.viewPager.adapter as FragmentListPagerAdapter
            fragment = pagerAdapter.getFragmentAt(binding.viewPager.currentItem)
        }
        // The banner shows only with all permissions granted, and then either when the remote
        // config key "mainBannerOnTop" is true or when the page is not a ChatTabsFragment.
        // Example: permissions granted, key false, current page a ChatTabsFragment → GONE.
        bannerContainer.visibility = if (app.hasAllPermissions()
            && (app.remoteConfig.getBoolean("mainBannerOnTop") || fragment !is ChatTabsFragment
                    )
        ) View.VISIBLE else View.GONE
    }

    /**
     * Called from onResume to sync the premium button and the ad banner with the premium state.
     */
    fun updateHeaderBanner() {
        // The premium button needs both a non-premium user and the app set as default SMS app.
        binding.premiumButton.visibility = if (!app.prefs.isPremium && app.isDefaultSmsApp()) View.VISIBLE else View.GONE
        // A premium user with banner views present has them removed, and visibility is left as it
        // was. A premium user with an empty container falls to the else branch, so the visibility
        // rule is still applied.
        if (app.prefs.isPremium && bannerContainer.childCount != 0) {
            bannerContainer.removeAllViews()
        } else {
            updateBannerVisibility(null)
        }
    }

    /**
     * Request codes are matched in order, and each branch also checks a condition. If a code's
     * condition fails, that code falls through to handleActivityResult and then the
     * overlay-permission check; for example, code 1 while the app is still not the default SMS
     * app.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // On becoming default SMS app: start the sync service, call onVisible on every pager
        // fragment so each can reload, log the first open and show an interstitial.
        if (requestCode == 1 && app.isDefaultSmsApp()) {
            startService(Intent(this, SyncService::class.java))
            val adapter = binding.viewPager.adapter as FragmentListPagerAdapter
            val fragments = adapter.fragments
            for (i in fragments.indices) {
                adapter.getFragmentAt(i)?.onVisible()
            }
            logFirstOpen("DefaultSmsApp")
            app.adManager.showInterstitialAd(this) {}
        } else if (requestCode == 3) {
            // Code 3 is the PremiumActivity launch used by onCreate and onNewIntent; only
            // RESULT_OK leads to the permission dialog, but the interstitial is shown in both
            // cases.
            if (resultCode == Activity.RESULT_OK) {
                showPermissionDialog(this)
            }
            app.adManager.showInterstitialAd(this) {}
        } else if (requestCode == 5 && ContextUtils.appContext.resources.getBoolean(R.bool.require_default_sms_app) && !app.hasAllPermissions()) {
            // While permissions are still missing and the resource flag demands the default SMS
            // app, DefaultSmsAppActivity is started with code 6. super is called before the early
            // return so the base class still sees this result.
            startActivityForResult(Intent(this, DefaultSmsAppActivity::class.java), 6)
            super.onActivityResult(requestCode, resultCode, data)
            return
        } else if (requestCode == 6 && app.hasAllPermissions()) {
            // Code 6 comes back from DefaultSmsAppActivity; fragments are refreshed only if
            // permissions are now granted.
            val adapter = binding.viewPager.adapter as FragmentListPagerAdapter
            val fragments = adapter.fragments
            for (i in fragments.indices) {
                adapter.getFragmentAt(i)?.onVisible()
            }
        } else if (handleActivityResult(this, requestCode, resultCode)) {
            // An interstitial is shown only when the shared handleActivityResult reports that it
            // consumed the code.
            app.adManager.showInterstitialAd(this) {}
        } else {
            // The chat-head analytics event is logged only when MediaUtils reports the code as its
            // overlay permission result, and the event follows the current isChatHead setting.
            if (MediaUtils.onOverlayPermissionResult(this, requestCode)) {
                AppUtils.logEvent(this, if (app.prefs.isChatHead) App.AnalyticsEvent.ChatHeadActivated else App.AnalyticsEvent.ChatHeadDeactivated)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The default back behaviour is not invoked anywhere in this method; leaving the screen
     * depends on the exit dialog's buttons.
     */
    override fun onBackPressed() {
        val adapter = binding.viewPager.adapter as FragmentListPagerAdapter
        val fragment = adapter.getFragmentAt(binding.viewPager.currentItem)
        // While the current fragment reports a visible header, the back press is swallowed and
        // nothing else happens.
        if (fragment != null && fragment.isHeaderVisible) {
            return
        }

        // From any page other than the first, back returns to page 0 instead of asking to exit.
        if (binding.viewPager.currentItem > 0) {
            binding.viewPager.setCurrentItem(0)
        } else {
            // On page 0 a confirmation dialog opens. Its exit button gets no action object, and
            // its cancel button is bound to MainActivityAction(this, 0).
            val title = getString(R.string.exitAppTitle)
            val message = getString(R.string.exitAppMessage)
            val multiTypeHolder = MultiTypeHolder(this, R.drawable.layer_1, title, message)
            multiTypeHolder.setupButtonWithIcon(
                getString(R.string.exit),
                0,
                null
            )
            multiTypeHolder.bindButton(getString(R.string.sticker_set_restore_cancel), MainActivityAction(this, 0))
            // The dialog layout is refreshed only when both sticker resource flags are on.
            if (ContextUtils.appContext.resources.getBoolean(R.bool.enableStickers) &&
                ContextUtils.appContext.resources.getBoolean(R.bool.showStickerPromotion)) {
                multiTypeHolder.refreshLayout()
            }
            multiTypeHolder.showAlert()
        }
    }

    /**
     * Startup timer marks bracket each setup phase, and finish is called whether or not this is a
     * fresh launch.
     */
    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        app.startupTimer.mark("Main inflate", false)

        val inflater = layoutInflater
        // The layout is inflated with no parent, and its root is later cast to ConstraintLayout
        // and used as the content view.
        val root = inflater.inflate(R.layout.activity_main, null, false)
        var id: Int = R.id.bannerContainer
        // Each required view is looked up by ID, and a missing one throws NullPointerException
        // naming the resource, so a layout change fails at startup rather than later.
        val bannerFrame = root.findViewById<View>(id) as FrameLayout?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.bannerContainerTabs
        val bannerTabsFrame = root.findViewById<View>(id) as FrameLayout?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.airMsgAnimation
        val airMsgAnimation = root.findViewById<View>(id) as LottieAnimationView?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.btnCloseTip
        val tipCloseButton = root.findViewById<View>(id) as ImageButton?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.btnCoins
        val coinsButton = root.findViewById<View>(id) as ImageButton?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.btnGift
        val giftButton = root.findViewById<View>(id) as ImageButton?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.btnShareProfile
        val shareProfileButton = root.findViewById<View>(id) as ImageButton?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.btnPremium
        val premiumButton = root.findViewById<View>(id) as ImageButton?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.btnPremiumSale
        val premiumSaleButton = root.findViewById<View>(id) as ImageButton?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.groupProfile
        val profileGroup = root.findViewById<View>(id) as Group?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.imageView
        val profileImage = root.findViewById<View>(id) as ImageView?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.imageTip
        val tipIcon = root.findViewById<View>(id) as ImageView?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.layoutTip
        val tipContainer = root.findViewById<View>(id) as ConstraintLayout?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.tabsTop
        val topTabs = root.findViewById<View>(id) as TabLayout?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.tabsBottom
        val bottomTabs = root.findViewById<View>(id) as TabLayout?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.textTip
        val tipText = root.findViewById<View>(id) as TextView?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.textTipButton
        val tipButton = root.findViewById<View>(id) as TextView?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        // Only checked for presence, not kept in the binding
        id = R.id.title
        root.findViewById<View>(id) as TextView?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.toolbar
        val toolbar = root.findViewById<View>(id) as Toolbar?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.viewToolbarShadow
        val topShadow = root.findViewById<View>(id)
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.viewProfileBadge
        val profileBadge = root.findViewById<View>(id)
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        // Only checked for presence, not kept in the binding
        id = R.id.imageAirMsgIndicator
        root.findViewById<View>(id) as ImageView?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        id = R.id.viewPager
        val viewPager = root.findViewById<View>(id) as ViewPager?
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

        // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
        val rootLayout = root as ConstraintLayout

        // The arguments are positional and must follow MainBinding's constructor order; two
        // similar views of the same type in the wrong order would compile but swap roles.
        binding = MainBinding(rootLayout, bannerFrame, bannerTabsFrame, airMsgAnimation, tipCloseButton, coinsButton, giftButton, shareProfileButton, premiumButton, premiumSaleButton, profileGroup, profileImage, tipIcon, tipContainer, topTabs, bottomTabs, tipText, tipButton, toolbar, topShadow, profileBadge, viewPager)
        // Content is set only once every lookup has succeeded.
        setContentView(rootLayout)
        app.startupTimer.mark("Main UI setup", true)

        // The toolbar becomes the action bar, which updateOptionsMenu then refreshes per page.
        setSupportActionBar(binding.toolbar)

        binding.profileGroup.visibility = if (ContextUtils.appContext.resources.getBoolean(R.bool.showProfile)) View.VISIBLE else View.GONE
        // Each header button gets a MainMenuClickListener with its own integer code; codes must
        // stay distinct from those used by the tip banner.
        binding.profileImage.setOnClickListener(MainMenuClickListener(this, 0))

        TooltipCompat.setTooltipText(binding.coinsButton, getString(R.string.coinsTitle))
        binding.coinsButton.setOnClickListener(MainMenuClickListener(this, 10))

        TooltipCompat.setTooltipText(binding.giftButton, getString(R.string.stickerSetGiftTitle))
        binding.giftButton.setOnClickListener(MainMenuClickListener(this, 12))

        TooltipCompat.setTooltipText(binding.premiumButton, getString(R.string.go_premium))
        binding.premiumButton.setOnClickListener(MainMenuClickListener(this, 14))
        binding.shareProfileButton.setOnClickListener(MainMenuClickListener(this, 15))
        binding.shareProfileButton.visibility = if (ContextUtils.appContext.resources.getBoolean(R.bool.showShareProfileTip)) View.VISIBLE else View.GONE

        TooltipCompat.setTooltipText(binding.airMsgAnimation, getString(R.string.airmsg_tip_button))
        binding.airMsgAnimation.setOnClickListener(MainMenuClickListener(this, 16))

        TooltipCompat.setTooltipText(binding.premiumSaleButton, getString(R.string.txtGetPremiumSaleTitle))
        binding.premiumSaleButton.setOnClickListener(MainMenuClickListener(this, 17))

        app.startupTimer.mark("Main pager adapter", true)
        // The adapter gets a copy of app.mainActivityFragments, so changes to the adapter's list
        // don't touch the app's list. The two start in the same order, which onNewIntent relies on
        // when it maps a fragment type to a tab index.
        val adapter =
            FragmentListPagerAdapter(supportFragmentManager, ArrayList(app.mainActivityFragments))
        for (i in adapter.fragments.indices) {
            val fragment = adapter.getFragmentAt(i)
            if (fragment is ChatListFragment || fragment is ChatTabsFragment) {
                // Only chat list and chat tabs fragments get an event handler, which is given the
                // fragment's page index i.
                fragment!!.listener = ChatEventHandler(this, i, 1)
            }
        }
        binding.viewPager.adapter = adapter
        binding.viewPager.addOnPageChangeListener(MainPageChangeListener(this))

        app.startupTimer.mark("Main tab layout", true)
        (if (ContextUtils.appContext.resources.getBoolean(R.bool.bottomTabs)) binding.topTabs else binding.bottomTabs).visibility = View.GONE
        // tabLayout picks the bar the line above left visible: bottomTabs when the bottomTabs flag
        // is on, topTabs otherwise.
        tabLayout.setupWithViewPager(binding.viewPager)
        tabLayout.setTabIconTintResource(R.color.white)
        tabLayout.setTabTextColors(
            ContextCompat.getColor(
                this,
                R.color.white
            ), ContextCompat.getColor(this, R.color.white))
        // Tabs are filled after setupWithViewPager, which creates one tab per adapter page, so the
        // index lines up with adapter.getFragmentAt.
        for (tabsToSetup in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(tabsToSetup)
            if (tab != null) {
                // mutate() gives each tab its own drawable state, so the white tint applied to one
                // tab's icon does not affect other users of the same drawable resource.
                tab.setIcon(
                    ResourcesCompat.getDrawable(
                        resources,
                        adapter.getFragmentAt(tabsToSetup)?.iconRes ?: 0,
                        null
                    )?.mutate()
                )
            }

            // Text labels are only set on the top bar; with bottom tabs, the tabs show icons
            // alone.
            if (!ContextUtils.appContext.resources.getBoolean(R.bool.bottomTabs)) {
                val tab2 = tabLayout.getTabAt(tabsToSetup)
                if (tab2 != null) {
                    tab2.setText(adapter.getFragmentAt(tabsToSetup)?.pageTitleRes ?: 0)
                }
            }
        }

        // Created before updateOptionsMenu and before the first onResume, which needs it for the
        // update check in showPromptBanner.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        updateOptionsMenu(binding.viewPager.currentItem)
        // The inherited rootView is set to whichever banner container the bannerOnTabs flag picks.
        rootView = bannerContainer

        // With bottom tabs and banner ads, the banner is only shown when it sits on the tabs
        bannerContainer.visibility = if (ContextUtils.appContext.resources.getBoolean(R.bool.bottomTabs)
            && ContextUtils.appContext.resources.getBoolean(R.bool.mainBannerAdsEnabled)
            && !ContextUtils.appContext.resources.getBoolean(R.bool.bannerOnTabs)
        ) 8 else 0
        app.startupTimer.mark("Main first time setup", true)

        // Skipped when the activity is recreated with saved state, so the startup flows, broadcast
        // and pulse animations run once per fresh launch.
        if (savedInstance == null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.soltetix.messenger.ACTION_APP_OPENED"))
            // Startup flows are skipped only when isRocketCalculatorEnabled is on and no password
            // is set; onResume handles that case instead.
            if (!AppUtils.isRocketCalculatorEnabled || app.prefs.password != null) {
                // The counter is computed on every fresh launch but only saved when permissions
                // are granted, so launches without permissions don't advance it.
                val appStartCount = app.prefs.prefs.getInt("appStartPremium", 0) + 1
                if (app.hasAllPermissions()) {
                    app.prefs.prefs.edit().putInt("appStartPremium", appStartCount).apply()
                    app.adManager.showInterstitialAd(this) {}
                }
                // At most one of the flows below runs. The premium screen opens only on exactly
                // the second counted launch. Example: stored 1 → appStartCount 2 → PremiumActivity
                // with code 3, whose RESULT_OK onActivityResult handles.
                if (app.hasAllPermissions() && !app.prefs.isPremium
                        && app.isNetworkConnected && appStartCount == 2) {
                    startActivityForResult(
                        Intent(this, PremiumActivity::class.java),
                        3
                    )
                } else if (app.hasAllPermissions() && app.stickerManager.loadStickerSets() && app.prefs
                        .prefs.getInt("appStartDailyCount", 0) == 1 && app.stickerManager.shouldShowDailyGift()
                    && app.stickerManager.prefs.getInt("lastStickerIndex", -1) == -1) {
                    // Reached only when loadStickerSets succeeds, the daily start count is 1,
                    // shouldShowDailyGift is true and lastStickerIndex is still -1; the flag
                    // passed in preloads an ad only from the second counted launch on.
                    showDailyGiftDialog(appStartCount > 1)
                } else if (app.prefs
                        .prefs.getInt("appStartDailyCount", 0) == 10 && !app.prefs
                        .isFeatureSeen("rateUsAfter10days")) {
                    // The feature is marked seen before the dialog opens, so the rate prompt at a
                    // daily count of 10 appears only once.
                    app.prefs.setFeatureSeen("rateUsAfter10days")
                    StreamUtils.showRateDialog(this)
                } else {
                    // When no startup dialog was chosen, the launch intent goes through the same
                    // deep-link routing as later intents.
                    onNewIntent(intent)
                }
            }

            startIconPulseAnimations()
            logFirstOpen("Main")
            AppUtils.logEvent(this, App.AnalyticsEvent.TabChats)

            // POST_NOTIFICATIONS is a runtime permission only from API 33; request code 4 has no
            // branch in onRequestPermissionsResult and goes straight to super.
            if (app.hasAllPermissions() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 4)
            }
        }
        app.startupTimer.finish("Main first time setup")
    }

    /**
     * Also called from onCreate with the launch intent. The two notification checks run before the
     * "open" routing, and the routing returns early for every value it knows, so the smsto check
     * at the end is reached only for an unknown or missing "open".
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val isPremium = app.prefs.isPremium
        // For non-premium users, notification ID 11 posts MainActivityNavigator(this, 0) to the
        // main looper, so it runs after the current call finishes.
        if (!isPremium && intent.getIntExtra("com.soltetix.messenger.EXTRA_LOCAL_NOTIFICATION_ID", 0) == 11) {
            Handler(Looper.getMainLooper()).post(MainActivityNavigator(this, 0))
        }

        // 1L is stored to mark this notification as handled. A stored 0 (never scheduled) is below
        // the current time and also triggers. Example: stored 0 → navigator 1 is posted and 1L is
        // saved, so later intents skip it unless they carry notification ID 13, which triggers
        // regardless.
        val nextNotificationAt = app.prefs.prefs.getLong("freeMessagesNotificationScheduledFor", 0L)
        if (!(app.prefs.isTelegramOn) &&
            (intent.getIntExtra("com.soltetix.messenger.EXTRA_LOCAL_NOTIFICATION_ID", 0) == 13
                    || nextNotificationAt != 1L && nextNotificationAt < System.currentTimeMillis())) {
            app.prefs.prefs.edit().putLong("freeMessagesNotificationScheduledFor", 1L).apply()
            Handler(Looper.getMainLooper()).post(MainActivityNavigator(this, 1))
        }
        // The last path segment of a data URI takes precedence over the "open" extra.
        val open = intent.data?.lastPathSegment ?: intent.getStringExtra("open")
        if (open != null) {
            val tabPosition: Int
            when (open) {
                "games" -> {
                    // indexOfFirst returns -1 when no fragment of that type is in the list, and
                    // the tab is then left unchanged.
                    tabPosition = app.mainActivityFragments.indexOfFirst { it is GamesFragment }
                    if (tabPosition != -1) {
                        tabLayout.selectTab(tabLayout.getTabAt(tabPosition))
                    }
                    return
                }
                "messages" -> {
                    tabPosition = app.mainActivityFragments.indexOfFirst { it is ChatListFragment }
                    if (tabPosition != -1) {
                        tabLayout.selectTab(tabLayout.getTabAt(tabPosition))
                    }
                    return
                }
                "contacts" -> {
                    tabPosition = app.mainActivityFragments.indexOfFirst { it is ContactListFragment }
                    if (tabPosition != -1) {
                        tabLayout.selectTab(tabLayout.getTabAt(tabPosition))
                    }
                    return
                }
                "stickerStore" -> {
                    // The sticker store tab is selected first, and a sticker set is only opened
                    // when that tab exists.
                    tabPosition = app.mainActivityFragments.indexOfFirst { it is StickerStoreFragment }
                    if (tabPosition != -1) {
                        tabLayout.selectTab(tabLayout.getTabAt(tabPosition))
                        AppUtils.logDebug("MainActivity.onNewIntent", "${intent.data}")
                        // The URI query parameter wins over the extra. Parsing goes through
                        // toIntOrNull, so "42" gives 42L, while "abc" or a value outside the Int
                        // range gives null and no activity starts.
                        val id = (intent.data?.getQueryParameter("id") ?: intent.getStringExtra("id"))
                            ?.let { it.toIntOrNull()?.toLong() }
                        if (id != null) {
                            startActivity(
                                Intent(this, StickerSetActivity::class.java)
                                    .putExtra("StickerSetActivity.EXTRA_STICKER_SET_ID", id)
                            )
                        }
                    }
                    return
                }
                "profile" -> {
                    startActivity(Intent(this, ProfileActivity::class.java))
                    return
                }
                "settingsLock" -> {
                    startActivity(Intent(this, SettingsLockActivity::class.java))
                    return
                }
                "settingsDarkMode", "freeMessages" -> {
                    startActivity(
                        Intent(this, ProfileActivity::class.java).putExtra(
                            "com.soltetix.messenger.EXTRA_OPEN",
                            open
                        )
                    )
                    return
                }
                "premium" -> {
                    startActivityForResult(Intent(this, PremiumActivity::class.java), 3)
                    return
                }
                "inviteFriendsDialog" -> {
                    showPermissionDialog(this)
                    return
                }
                "coins" -> {
                    startActivity(Intent(this, CoinsPurchaseActivity::class.java))
                    return
                }
                "premiumSale" -> {
                    AppUtils.logEvent(this, App.AnalyticsEvent.PremiumSaleShow)
                    startActivity(Intent(this, PremiumSaleActivity::class.java))
                    return
                }
                "settingsWallpaper" -> {
                    startActivity(Intent(this, SettingsWallpaperActivity::class.java))
                    return
                }
                "settingsRingtones" -> {
                    startActivity(Intent(this, SettingsRingtoneActivity::class.java))
                    return
                }
                "settingsRingtonesMusic" -> {
                    startActivity(
                        Intent(this, SettingsRingtoneActivity::class.java)
                            .putExtra("com.soltetix.messenger.main.SettingsRingtoneActivity.EXTRA_TAB", 2)
                    )
                    return
                }
                "airmsg" -> {
                    startActivity(Intent(this, AirMsgActivity::class.java))
                    return
                }
                "settingsBackup" -> {
                    startActivity(Intent(this, SettingsBackupActivity::class.java))
                    return
                }
                "gif",
                "voice",
                "walkingMode",
                "stickers",
                "animatedEmoji",
                "secretChat",
                "chatAttachment",
                -> {
                    // The listed values share one path: MainActivityAction(this, 1) runs in the
                    // background and MessengerCallback receives the same open value.
                    App.runInBackground(MainActivityAction(this, 1), MessengerCallback(21, this, open))
                    return
                }
            }
        }

        // Only reached when "open" is absent or not a known value; the handling for the smsto
        // scheme is posted to run after this call.
        intent.data?.let {
            if (it.scheme == "smsto") {
                Handler(Looper.getMainLooper()).post(ActionRunnable(21, this, intent))
            }
        }
    }

    /**
     * Only request code 2 is handled here. With all permissions granted it repeats the refresh
     * done after becoming default SMS app: sync service, onVisible on every fragment, first-open
     * log and interstitial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 2 && app.hasAllPermissions()) {
            startService(Intent(this, SyncService::class.java))
            val adapter = binding.viewPager.adapter as FragmentListPagerAdapter
            for (i in adapter.fragments.indices) {
                adapter.getFragmentAt(i)?.onVisible()
            }
            logFirstOpen("Permissions")
            app.adManager.showInterstitialAd(this) {}
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Header state is recomputed on every resume, so changes made in other screens show up here.
     */
    override fun onResume() {
        super.onResume()
        // The profile picture is bound again each time, with -1 as the second argument.
        StreamUtils.bindImage(binding.profileImage, -1)
        val sp = app.prefs.prefs

        // The badge stays until "profileShown" becomes true, and never appears when showProfile is
        // off.
        binding.profileBadge.visibility =
            if (!sp.getBoolean("profileShown", false) && ContextUtils.appContext.resources.getBoolean(R.bool.showProfile)) View.VISIBLE else View.GONE
        // The coins button needs permissions, a claimable free reward, a daily start count above 1
        // and sticker sets that load.
        binding.coinsButton.visibility = if (app.hasAllPermissions() && app.prefs
                .canClaimFreeCoins && app.prefs.prefs
                .getInt("appStartDailyCount", 0) > 1 && app.stickerManager.loadStickerSets()
        ) View.VISIBLE else View.GONE
        // The gift button is shown only while the daily gift set has stickers left to give.
        // Example: 5 stickers and lastStickerIndex 3 gives 3 < 4, so it is visible; at index 4 it
        // is hidden.
        binding.giftButton.visibility = if (app.hasAllPermissions() && app.stickerManager.loadStickerSets() && app.stickerManager.shouldShowDailyGift()) {
            val dailyGiftSet = app.stickerManager.dailyGiftSet
            View.VISIBLE.takeIf { dailyGiftSet != null && app.stickerManager.prefs.getInt("lastStickerIndex", -1) < dailyGiftSet.stickers.size - 1 }
                ?: View.GONE
        } else View.GONE

        // showPromptBanner runs after updateHeaderBanner and may start the one-time update
        // request.
        updateAirMsgIndicator()
        binding.premiumSaleButton.visibility = if (ContextUtils.appContext.resources.getBoolean(R.bool.showGifts)) View.VISIBLE else View.GONE
        updateHeaderBanner()
        showPromptBanner()

        // Navigation is posted to the root view, so it runs after onResume returns rather than
        // inside it. The first case matches the condition under which onCreate skipped its startup
        // flows.
        if (AppUtils.isRocketCalculatorEnabled && app.prefs.password == null) {
            val n = MainActivityNavigator(this, 2)
            binding.root.post(n)
        } else if (!app.hasAllPermissions() && ContextUtils.appContext.resources.getBoolean(R.bool.require_default_sms_app)) {
            val n = MainActivityNavigator(this, 3)
            binding.root.post(n)
        }
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.soltetix.messenger.ACTION_MAINACTIVITY_STARTED"))
        // The resource check and download only run when SignatureCheck.isValidSignature passes.
        if (SignatureCheck.isValidSignature(this)) {
            val prefs = AppUtils.getApp(this).prefs
            // Runs at most once per 7 days (604,800,000 ms) measured from the saved timestamp;
            // with no timestamp stored (0), the first start always qualifies.
            if (System.currentTimeMillis() - prefs.prefs.getLong("lastCheckResourceDownload_v2", 0L) >= TimeUnit.DAYS.toMillis(7)) {
                try {
                    // The sticker archive download is requested even offline. The font download
                    // and the timestamp update both need a connection, so an offline start leaves
                    // the check due again on the next start.
                    ResourceDownloadService.start(this, "stickersets.{packageName}.zip")
                    // Any exception from starting the downloads is logged and not rethrown, so
                    // onStart still goes on to register the receivers.
                    if (AppUtils.getApp(this).isNetworkConnected) {
                        ResourceDownloadService.start(this, "emojione_android.ttf")
                        AppUtils.getApp(this).prefs.prefs.edit().putLong("lastCheckResourceDownload_v2", System.currentTimeMillis()).apply()
                    }
                } catch (e: Exception) {
                    AppUtils.logException("ResourceDownloadService.check", e)
                }
            }
        }
        // Registered here and removed in onStop, so the pair stays matched across every start/stop
        // cycle.
        LocalBroadcastManager.getInstance(this).registerReceiver(airMsgStatusReceiver, IntentFilter("com.soltetix.messenger.airmsg.ACTION_STATUS_CHANGED"))
        LocalBroadcastManager.getInstance(this).registerReceiver(premiumChangedReceiver, IntentFilter("com.soltetix.messenger.ACTION_PREMIUM_CHANGED"))
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(airMsgStatusReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(premiumChangedReceiver)
    }

    /**
     * The bannerOnTabs flag picks between the two containers; every banner operation goes through
     * this getter so all of them use the same view.
     */
    val bannerContainer: FrameLayout
        get() {
            return if (ContextUtils.appContext.resources.getBoolean(R.bool.bannerOnTabs)) binding.bannerContainerTabs else binding.bannerContainer
        }

    /**
     * Must agree with the choice in onCreate, which hides topTabs when bottomTabs is on and
     * bottomTabs otherwise.
     */
    val tabLayout: TabLayout
        get() {
            return if (ContextUtils.appContext.resources.getBoolean(R.bool.bottomTabs)) binding.bottomTabs else binding.topTabs
        }

    /**
     * Only the fragment at position contributes menu items; every other page has them turned off.
     * Example: position 2 with four pages → only index 2 is true. invalidateOptionsMenu then
     * rebuilds the action bar menu.
     */
    fun updateOptionsMenu(position: Int) {
        val adapter = binding.viewPager.adapter!! as FragmentListPagerAdapter
        for (i in adapter.fragments.indices) {
            adapter.getItem(i).setHasOptionsMenu(i == position)
        }
        invalidateOptionsMenu()
    }

    /**
     * The badge and three header buttons all get pulseView with the same arguments, whether or not
     * each is currently visible.
     */
    fun startIconPulseAnimations() {
        pulseView(binding.profileBadge, 1.3f, 300, 5)
        pulseView(binding.coinsButton, 1.3f, 300, 5)
        pulseView(binding.giftButton, 1.3f, 300, 5)
        pulseView(binding.premiumButton, 1.3f, 300, 5)
    }

    /**
     * isPremium only decides whether an interstitial is preloaded; onCreate passes appStartCount >
     * 1.
     */
    fun showDailyGiftDialog(isPremium: Boolean) {
        val sp = app.stickerManager.prefs
        // The index is advanced before it is used, so the first gift takes it from -1 to 0. apply
        // updates the in-memory prefs at once, so the read on the next lines sees the new value.
        sp.edit().putInt("lastStickerIndex", sp.getInt("lastStickerIndex", -1) + 1).apply()
        app.stickerManager.prefs.edit().putString("lastStickerShowDay", App.dateFormat.format(Date())).apply()
        // The index is zero-padded to two digits: index 0 → "dailygift_00_lg", 7 →
        // "dailygift_07_lg". getIdentifier returns 0 when no such drawable exists.
        val resId = resources.getIdentifier(
            String.format("dailygift_%02d_lg", app.stickerManager.prefs.getInt("lastStickerIndex", -1)),
            "drawable",
            packageName
        )
        // The interstitial preload also needs the disableInterstitialAds resource flag to be off.
        if (isPremium && !ContextUtils.appContext.resources.getBoolean(R.bool.disableInterstitialAds)) {
            app.adManager.loadInterstitialAd()
        }

        val multiTypeHolder = MultiTypeHolder(this, resId, getString(R.string.stickerSetGiftTitle), getString(R.string.stickerSetGiftMessage))
        multiTypeHolder.resetColors()
        // The close button, the get button and the dialog's dismissal each get their own action;
        // the get button's StartupTask receives the looked-up drawable ID.
        multiTypeHolder.setupCloseButton(MainActivityAction2(isPremium, this, 0))

        val scaleAnimation = ScaleAnimation(
            0.1f, 1.0f, 0.1f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        scaleAnimation.interpolator = OvershootInterpolator(3.0f)
        scaleAnimation.duration = 1000L
        (multiTypeHolder.payload as View).findViewById<ImageView>(R.id.image).startAnimation(scaleAnimation)

        multiTypeHolder.setupButtonWithIcon(
            getString(R.string.message_btn_get),
            0,
            StartupTask(this, resId, 1)
        )
        multiTypeHolder.setupCancelButton(
            getString(R.string.sticker_set_cancel),
            MainActivityAction(this, 2)
        )
        multiTypeHolder.showConfetti()
        multiTypeHolder.showAlert(
            null,
            MainActivityAction2(isPremium, this, 1)
        )

        val button = multiTypeHolder.getButton()
        button.scaleX = 1.0f
        button.scaleY = 1.0f
        val scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.1f)
        val scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.1f)
        val animator = ObjectAnimator.ofPropertyValuesHolder(button, scaleX, scaleY)
        animator.duration = 500L
        animator.repeatMode = ValueAnimator.REVERSE
        animator.repeatCount = ValueAnimator.INFINITE
        animator.start()

        // The gift button is hidden once the dialog is shown; onResume decides again whether any
        // gifts remain.
        binding.giftButton.visibility = View.GONE
        if (app.prefs.isInappSounds) {
            MediaPlayer.create(this, R.raw.take_idata)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        }
    }

    companion object {
        const val NO_FLAGS: Int = 0
    }
}
