/*
 * Application object that starts the app's shared services in a fixed order, holds them for the
 * screens, and hosts Play Billing, WorkManager scheduling and the ongoing shortcut notification.
 * onCreate sets up Firebase analytics and remote config, builds the main tab fragments from
 * resource flags, loads Prefs and applies the stored theme, then creates the feature managers,
 * registers an activity tracker, creates notification channels, posts or cancels the persistent
 * notification and hands a StartupTask to the background pool. Billing runs through one shared
 * client: connectBilling opens it, a screen stores a one-shot pendingPurchaseCallback, and
 * onPurchasesUpdated credits, consumes or acknowledges each purchase before passing the results
 * on. Work is scheduled as one job per tag, and the companion gives Java code the background
 * runner and the shared date formats.
 */
package com.soltetix.messenger

import app.actions.ActivityTracker
import app.actions.BaseActivity
import app.actions.DialogClickHandler
import app.actions.PremiumPurchaseCallback
import app.actions.Prefs
import app.actions.StartupTask
import app.binding.ActivityBinding
import app.contacts.RecipientCache
import app.chat.ui.FavouritesFragment
import app.contacts.ChatListFragment
import app.contacts.ChatTabsFragment
import app.contacts.ContactListFragment
import app.contacts.SettingsTabFragment
import app.dispatch.ActionRunnable
import app.emoji.picker.AppComponent
import app.games.GameCategories
import app.games.GamesFragment
import app.listener.MultiCallback
import app.notify.MessageHelper
import app.secretchat.SecretChatDeleteScheduler
import app.sticker.StickerRepository
import app.telegram.TelegramManager
import app.timing.StartupTimer
import app.ui.AdManager
import app.util.ContextUtils
import app.util.handlePurchases
import app.wifidirect.AirMsgManager
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.RemoteViews
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.soltetix.messenger.chat.RecipientInputActivity
import com.soltetix.messenger.premium.PremiumActivity.Companion.PurchaseValidatorResponse
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The app is its own Play Billing purchase listener, so every client built in connectBilling
 * reports here. It also supplies WorkManager's configuration itself.
 */
open class App : Application(), PurchasesUpdatedListener, androidx.work.Configuration.Provider {

    /**
     * Nullable because Firebase setup in onCreate may throw; it then stays null and callers must
     * allow for no analytics.
     */
    var analytics: FirebaseAnalytics? = null
    /**
     * Set in onCreate inside a try block; it is assigned only if FirebaseRemoteConfig.getInstance
     * returns.
     */
    lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * Weak references, so finished activities can be collected. Cleared entries are pruned lazily
     * by currentActivity, which reads and edits the list under a lock on the list itself.
     */
    val activityRefs = ArrayList<WeakReference<Activity>>()
    lateinit var prefs: Prefs
    /**
     * Null until connectBilling builds a client, and reset to null when setup fails or the service
     * disconnects, so the next connectBilling call builds a new one.
     */
    var billingClient: BillingClient? = null
    /**
     * One-shot receiver for the next purchase update: onPurchasesUpdated reads it and clears it
     * before doing anything else, so it fires for at most one update.
     */
    var pendingPurchaseCallback: ((BillingResult, List<Purchase>) -> Any?)? = null
    /**
     * Set to true at the end of onCreate, just before the StartupTask is handed to the background
     * pool.
     */
    var backgroundLoading = false
    lateinit var conversationContactCache: RecipientCache
    var lastSyncTime = 0L
    var startedActivities = 0
    /**
     * Filled once in onCreate; the list order is the order the main screen's tabs were added.
     */
    lateinit var mainActivityFragments: MutableList<Fragment>
    lateinit var gamification: ActivityBinding
    lateinit var stickerManager: StickerRepository
    lateinit var airMsg: AirMsgManager
    lateinit var adManager: AdManager
    lateinit var secretChat: SecretChatDeleteScheduler
    lateinit var emojiHelper: AppComponent
    lateinit var games: GameCategories
    lateinit var telegram: TelegramManager
    /**
     * Built with the object rather than in onCreate, so it is ready for the first record call
     * before super.onCreate runs.
     */
    val startupTimer = StartupTimer(2)

    /**
     * Walks from the newest reference to the oldest and returns the first activity still alive,
     * removing every cleared reference it passes. Example: refs [A, B(cleared), C(cleared)]
     * removes C, then B, and returns A. Removing at index i is safe here because only lower
     * indices are visited next.
     */
    val currentActivity: Activity? get() {
        synchronized(activityRefs) {
            for (i in activityRefs.indices.reversed()) {
                val activity = activityRefs[i].get()
                if (activity != null) {
                    return activity
                }
                // Only reached when the reference was cleared, so the live activities stay in
                // place.
                activityRefs.removeAt(i)
            }
            return null
        }
    }

    /**
     * Returns an empty list when READ_PHONE_STATE is not granted, or when the system reports no
     * subscription manager or no subscription list.
     */
    val simSubscriptions: ArrayList<SubscriptionInfo> get() {
        var subscriptions = arrayListOf<SubscriptionInfo>()
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            subscriptions.addAll((getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager)?.activeSubscriptionInfoList ?: emptyList())
        }
        return subscriptions
    }

    /**
     * Builds a fresh list on each call: the three SMS permissions and READ_CONTACTS always, plus
     * READ_PHONE_STATE only while the app holds the default SMS role. Example: as the default SMS
     * app it returns five entries, otherwise four.
     */
    fun getRequiredPermissions(): ArrayList<String> {
        return listOf(
            mutableListOf("android.permission.RECEIVE_SMS", "android.permission.SEND_SMS", "android.permission.READ_SMS"),
            mutableListOf("android.permission.READ_CONTACTS"),
            if (isDefaultSmsApp()) mutableListOf("android.permission.READ_PHONE_STATE") else mutableListOf()
        ).flatMapTo(ArrayList()) { it }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the gamification binding react to the new configuration after the framework has
        // applied it.
        gamification.onConfigChanged(this)
    }

    override fun onCreate() {
        AppUtils.logDebug("App.onCreate", "${System.currentTimeMillis()} Starting")
        // Each record call names the step that follows it, so the timer's phases line up with the
        // init steps below.
        startupTimer.record("Super onCreate", isDependentInit = false)
        super.onCreate()
        startupTimer.record("FB Analytics init", isDependentInit = true)
        // A Firebase failure is logged and startup goes on, leaving analytics null.
        try {
            // No init provider runs under a test host, so Firebase is initialised here from the
            // options in the string resources.
            FirebaseApp.initializeApp(this)
            analytics = FirebaseAnalytics.getInstance(this)
        } catch (e: Exception) {
            AppUtils.logException("App.onCreate (firebaseAnalytics)", e)
        }
        startupTimer.record("FB RemoteConfig init", isDependentInit = true)
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance()
            // With a minimum fetch interval of 3600 seconds, the fetchAndActivate below may use
            // values fetched within the last hour instead of asking the server.
            remoteConfig.setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600L)
                    .build()
            )
            // Defaults from the XML resource apply until a fetch has been activated.
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
            remoteConfig.fetchAndActivate()
        } catch (e: Exception) {
            AppUtils.logException("App.onCreate (remoteConfig)", e)
        }
        // Set before the tab checks, which go through ContextUtils.
        ContextUtils.appContext = this
        // Initialize main tabs
        val fragments = mutableListOf<Fragment>()
        // Three tab layouts for the chats: the privacy variant gets one ChatTabsFragment;
        // otherwise tab_chats gives two ChatListFragments with mode 1 and mode 2; otherwise one
        // ChatListFragment with no arguments. The optional tabs then follow in a fixed order:
        // search, contacts, games, settings. Example: not the privacy variant, with tab_chats,
        // tab_contacts and tab_settings true and the others false, gives [ChatList mode 1,
        // ChatList mode 2, ContactList, SettingsTab].
        if (ContextUtils.isPrivacyVariant()) {
            fragments.add(ChatTabsFragment())
        } else if (resources.getBoolean(R.bool.tab_chats)) {
            fragments.add(ChatListFragment().apply {
                arguments = Bundle().apply { putInt("mode", 1) }
            })
            fragments.add(ChatListFragment().apply {
                arguments = Bundle().apply { putInt("mode", 2) }
            })
        } else {
            fragments.add(ChatListFragment())
        }
        // The search tab needs both ContextUtils.hasSearchTab and the tab_search resource flag.
        if (ContextUtils.hasSearchTab() && resources.getBoolean(R.bool.tab_search)) {
            fragments.add(FavouritesFragment().apply {
                arguments = Bundle().apply { putBoolean("showSearch", true) }
            })
        }
        if (resources.getBoolean(R.bool.tab_contacts)) {
            fragments.add(ContactListFragment())
        }
        if (resources.getBoolean(R.bool.tab_games)) {
            fragments.add(GamesFragment())
        }
        if (resources.getBoolean(R.bool.tab_settings)) {
            fragments.add(SettingsTabFragment())
        }
        mainActivityFragments = fragments
        startupTimer.record("Prefs init", isDependentInit = true)
        // Prefs must exist before the theme, the persistent notification and the start count
        // below, which all read it.
        prefs = Prefs(this, getSharedPreferences("", 0))
        // Stored theme choice: 0 = dark, 1 = light, anything else follows the system
        AppCompatDelegate.setDefaultNightMode(
            when (prefs.nightMode) {
                0 -> 2
                1 -> 1
                else -> -1
            }
        )
        startupTimer.record("Gamification init", isDependentInit = true)
        gamification = ActivityBinding(this)
        startupTimer.record("StickerManager init", isDependentInit = true)
        stickerManager = StickerRepository(this)
        startupTimer.record("AirMsgManager init", isDependentInit = true)
        airMsg = AirMsgManager(this)
        startupTimer.record("SecretChat init", isDependentInit = true)
        secretChat = SecretChatDeleteScheduler(this)
        startupTimer.record("Games init", isDependentInit = true)
        games = GameCategories(this)
        startupTimer.record("AdManager init", isDependentInit = true)
        adManager = AdManager(this)
        startupTimer.record("Telegram init", isDependentInit = true)
        telegram = TelegramManager(this)
        startupTimer.record("registerActivityLifecycleCallbacks", isDependentInit = true)
        // Registered after every manager is set, so the tracker's callbacks find the app fully set
        // up.
        registerActivityLifecycleCallbacks(ActivityTracker(this))
        startupTimer.record("createNotificationChannel", isDependentInit = true)
        // Channels are created before updatePersistentNotification, which posts on the persistent
        // channel.
        MessageHelper.ensureChannel(this, null)
        MessageHelper.createNotificationChannel(this, "reminder", getString(R.string.channel_reminder), R.string.channel_reminder_description, NotificationManager.IMPORTANCE_DEFAULT, null)
        MessageHelper.createNotificationChannel(this, "notification", getString(R.string.channel_notification), R.string.channel_notification_description, NotificationManager.IMPORTANCE_HIGH, null)
        MessageHelper.createNotificationChannel(this, "persistent", getString(R.string.channel_persistent), R.string.channel_persistent_description, NotificationManager.IMPORTANCE_LOW, null)
        startupTimer.record("updatePersistentNotification", isDependentInit = true)
        updatePersistentNotification()
        // Closes the timer after the last timed step; the background task below is not timed.
        startupTimer.finish("updatePersistentNotification")
        backgroundLoading = true
        // The stored start count is read on the main thread and passed to the StartupTask, which
        // then runs on the background pool.
        val appStartCount = prefs.prefs.getInt("appStartCount", 0)
        runInBackground(StartupTask(this, appStartCount, 0), null)
    }

    /**
     * Uses the deprecated activeNetworkInfo; returns false when there is no active network as well
     * as when it is not connected.
     */
    val isNetworkConnected: Boolean get() {
        val activeNetwork = (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return activeNetwork?.isConnected == true
    }

    /** Runs [task] in the background and hands its result to [callback] (App.runInBackground). */
    @JvmName("runInBackgroundOnApp")
    fun runInBackground(task: () -> Any?, callback: ((Any?) -> Any?)?) = Companion.runInBackground(task, callback)

    /** The app's preferences ([prefs]), as the Java screens get them. */
    fun getPreferences(): Prefs = prefs

    /** Whether the user turned Telegram on in the settings. */
    fun isTelegramEnabled(): Boolean = prefs.isTelegramOn

    /**
     * Below Android Q it compares the package with the system's default SMS package; from Q on it
     * asks RoleManager whether the SMS role is held, and a missing RoleManager counts as not held.
     */
    fun isDefaultSmsApp(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            packageName == Telephony.Sms.getDefaultSmsPackage(this)
        } else {
            val roleManager = getSystemService(RoleManager::class.java)
            roleManager?.isRoleHeld(RoleManager.ROLE_SMS) ?: false
        }
    }

    /**
     * True only when every permission in getRequiredPermissions is granted, so the answer can
     * change when the default SMS role changes.
     */
    fun hasAllPermissions(): Boolean {
        return getRequiredPermissions().all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * The result arrives in the activity's onActivityResult under requestCode. Below Q it sends
     * the change-default intent with the package extra; from Q on it sends the role request
     * intent. Any exception from starting either one is only logged at debug level and not
     * rethrown.
     */
    fun requestDefaultSmsApp(activity: Activity, requestCode: Int) {
        try {
            activity.startActivityForResult(
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).putExtra("package", packageName)
                } else {
                    val roleManager = getSystemService(RoleManager::class.java)
                    val roleIntent = roleManager?.createRequestRoleIntent(RoleManager.ROLE_SMS)
                    roleIntent
                },
                requestCode
            )
        } catch (e: Exception) {
            AppUtils.logDebug("App.requestDefaultSmsApp", e.toString())
        }
    }

    /**
     * Event names for AppUtils.logEvent; onPurchasesUpdated logs CoinsPurchased and
     * PremiumSalePurchased.
     */
    enum class AnalyticsEvent {
        DefaultSmsApp, TabChats, TabContacts, TabStickers, TabGamee, TabSettings, SearchChats, SearchContacts,
        MessageSent, MessageReceived, ChatColorChanged, WallpaperSet, WallpaperColourSet, WallpaperVideoSet, WallpaperReset,
        DialNumber, DialNumberToolbar, ChatKeyboardOpen, ChatEmojiOpen, ChatStickerOpen, StickerSent,
        WalkingModeActivated, WalkingModeFlash, SecretChat, FavouriteMsg, FavouriteOpened, SpeechToText,
        LockEmoji, LockNumeric, LockOff, LockIntruder, LockEntered, LockConfirmed,
        PremiumShow, PremiumPurchase, PremiumPurchased, PremiumSaleShow, PremiumSalePurchase, PremiumSalePurchased,
        PremiumSaleCancel, PremiumRewardedWatched, PremiumRewardedAchieved, FreeMonthClick, FreeMonthActivated,
        DailyGiftSend, RateUsFromDialog, VoiceSearch,
        PersistentNotificationDisable, UpdateNewVersion,
        NoInternetWifi, NoInternetMobile, NoInternetAirplaneMode, AddContact, PremiumInvite,
        ResDownloading, ResDownloaded,
        ProfileImageChanged,
        AirMsgSearch, AirMsgConnected, CoinsPurchase, CoinsPurchased, StickerSetUnlocked,
        ChatHeadActivated, ChatHeadDeactivated, RingtoneChangedGlobal, RingtoneChangedForNumber,
        TranslateActivated, TranslateDeactivated,
        TelegramActivated, TelegramInfo, TelegramEnteredPhone, TelegramEnteredCode, TelegramEnteredName,
        TelegramRegistered, TelegramDeactivated, TelegramFallback,
        AdEvent,
    }

    /**
     * Reuses a stored client at once; otherwise it builds one that reports purchases to
     * onPurchasesUpdated, stores it, and runs the callback only after a successful setup. If setup
     * fails, the callback is never called.
     */
    fun connectBilling(callback: (BillingClient) -> Any?) {
        val existingClient = this.billingClient
        if (existingClient != null) {
            callback.invoke(existingClient)
            return
        }
        val client = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        this.billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Without a billing service the client is dropped, so the next call connects anew.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) callback.invoke(client) else billingClient = null
            }

            override fun onBillingServiceDisconnected() {
                // Clearing the client here makes the next connectBilling call build a new one.
                billingClient = null
            }
        })
    }

    /**
     * Takes the pending callback and clears it first. With BillingResponseCode.OK (0) and a
     * purchase list, each purchase is sorted into subs or one-time by isAutoRenewing, and every
     * purchase that is not pending is credited, consumed or acknowledged by its first product ID.
     * Subscriptions then go to handlePurchases, which gets the callback through
     * PremiumPurchaseCallback, and one-time purchases go straight to the callback. Example: a 4k
     * coin pack plus an unacknowledged renewing product adds 4000 coins and consumes the pack,
     * acknowledges the renewing product, hands the renewing product to handlePurchases and calls
     * back with the coin pack only.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        val callback = this.pendingPurchaseCallback
        this.pendingPurchaseCallback = null
        if (result.responseCode == 0 && purchases != null) {

            val subs = mutableListOf<Purchase>()
            val onetimePurchases = mutableListOf<Purchase>()

            for (purchase in purchases) {
                // Sorted before the pending check, so a pending purchase still appears in the
                // lists handed on below.
                if (purchase.isAutoRenewing) {
                    subs.add(purchase)
                } else {
                    onetimePurchases.add(purchase)
                }
                if (purchase.purchaseState == Purchase.PurchaseState.PENDING) continue
                // Only the first product ID is matched, so a purchase holding several products is
                // handled by its first one.
                when (purchase.products.firstOrNull()) {
                    "com.soltetix.hide.sms.coins.1k" -> {
                        // Coins are added before the consume request is sent; consuming lets the
                        // same coin pack be bought again.
                        this.prefs.coins = this.prefs.coins + 1000
                        billingClient?.let { client ->
                            val token = purchase.purchaseToken ?: throw IllegalArgumentException("Purchase token must be set")
                            val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
                            client.consumeAsync(params, MultiCallback(2))
                        }
                        AppUtils.logDebug("App.onPurchasesUpdated", "Purchased 1000 coins")
                        AppUtils.logEvent(this, AnalyticsEvent.CoinsPurchased, "amount", "1000")
                    }
                    "com.soltetix.hide.sms.coins.4k" -> {
                        this.prefs.coins = this.prefs.coins + 4000
                        billingClient?.let { client ->
                            val token = purchase.purchaseToken ?: throw IllegalArgumentException("Purchase token must be set")
                            val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
                            client.consumeAsync(params, MultiCallback(3))
                        }
                        AppUtils.logDebug("App.onPurchasesUpdated", "Purchased 4000 coins")
                        AppUtils.logEvent(this, AnalyticsEvent.CoinsPurchased, "amount", "4000")
                    }
                    "com.soltetix.hide.sms.coins.12k" -> {
                        this.prefs.coins = this.prefs.coins + 12000
                        billingClient?.let { client ->
                            val token = purchase.purchaseToken ?: throw IllegalArgumentException("Purchase token must be set")
                            val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
                            client.consumeAsync(params, MultiCallback(4))
                        }
                        AppUtils.logDebug("App.onPurchasesUpdated", "Purchased 12000 coins")
                        AppUtils.logEvent(this, AnalyticsEvent.CoinsPurchased, "amount", "12000")
                    }
                    "com.soltetix.hide.sms.special.offer.50" -> {
                        AppUtils.logEvent(this, AnalyticsEvent.PremiumSalePurchased)
                        AppUtils.logDebug("App.onPurchasesUpdated", "Premium expires ${Date(4102444800000L)}")
                        // A fixed expiry time is stored for the special offer, and the purchase is
                        // acknowledged if it is not yet.
                        this.prefs.premiumExpires = 4102444800000L
                        if (!purchase.isAcknowledged) {
                            billingClient?.let { client ->
                                val token = purchase.purchaseToken ?: throw IllegalArgumentException("Purchase token must be set")
                                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
                                client.acknowledgePurchase(params, MultiCallback(1))
                            }
                        }
                    }
                    else -> {
                        // Every other product, renewing ones included, is only acknowledged here
                        // if needed; premium for renewing products is handled by handlePurchases
                        // below.
                        if (!purchase.isAcknowledged) {
                            billingClient?.let { client ->
                                val token = purchase.purchaseToken ?: throw IllegalArgumentException("Purchase token must be set")
                                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
                                client.acknowledgePurchase(params, MultiCallback(5))
                            }
                        }
                    }
                }
            }

            if (subs.isNotEmpty()) {
                handlePurchases(this, subs, PremiumPurchaseCallback(callback, purchases, this, result, subs))
            }

            // If the OK list held only renewing products, or was empty, the callback is not called
            // here: for renewing products it goes only to PremiumPurchaseCallback, and for an
            // empty list it is not called at all.
            if (onetimePurchases.isNotEmpty() && callback != null) {
                callback.invoke(result, onetimePurchases)
            }
        } else {
            // On any other response code, or a null list, the callback gets the result with an
            // empty list.
            callback?.invoke(result, purchases ?: emptyList())
        }
    }

    /**
     * Cancels all work with the tag before enqueuing, so each tag has one scheduled job at most. A
     * trigger time in the future becomes an initial delay; a past or current time runs without
     * delay. Example: a trigger 5000 ms ahead gives a delay of about 5000 ms.
     */
    fun enqueueWork(triggerTime: Long, workClass: Class<out ListenableWorker>, tag: String, data: Data?) {
        WorkManager.getInstance(this).cancelAllWorkByTag(tag)
        val workQueue = WorkManager.getInstance(this)
        val builder = OneTimeWorkRequest.Builder(workClass)
        if (triggerTime > System.currentTimeMillis()) {
            builder.setInitialDelay(triggerTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        }
        builder.addTag(tag)
        if (data != null) {
            builder.setInputData(data)
        }
        workQueue.enqueue(builder.build())
    }

    // WorkManager starts on demand from this configuration; no init provider runs before it. It runs
    // work only in the app's main process, which has the package's name (the manifest names no other):
    // say so, as a host may report no process name in the application info.
    override val workManagerConfiguration: androidx.work.Configuration
        get() = androidx.work.Configuration.Builder().setDefaultProcessName(packageName).build()

    /**
     * Posts or cancels the ongoing shortcut notification under tag null and ID 30, following
     * prefs.isPersistentNotification, so call it again after that setting changes. Every
     * PendingIntent uses request code 1; they stay separate because each intent differs in target
     * activity or data URI, which FLAG_UPDATE_CURRENT would otherwise use to merge them.
     */
    fun updatePersistentNotification() {
        val notificationManager = NotificationManagerCompat.from(this)
        if (prefs.isPersistentNotification) {
            val notificationBuilder = NotificationCompat.Builder(this, "persistent")
            notificationBuilder.setSmallIcon(R.drawable.ic_tab_chats)
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            notificationBuilder.setContentTitle(getString(R.string.app_name))
            notificationBuilder.setContentText(getString(R.string.persistent_notification_text, getString(R.string.app_name)))
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                this,
                1,
                Intent(this, SplashActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ))
            notificationBuilder.setOngoing(true)
            // The compact view hides the games button when the games tab is off, matching the tabs
            // built in onCreate. Messages, contacts, games and settings open SplashActivity with a
            // path URI, and the dial button opens RecipientInputActivity.
            notificationBuilder.setCustomContentView(RemoteViews(packageName, R.layout.persistent_notification).apply {
                setViewVisibility(R.id.btn_games, if (resources.getBoolean(R.bool.tab_games)) View.VISIBLE else View.GONE)
                setOnClickPendingIntent(R.id.btn_dial, PendingIntent.getActivity(this@App, 1, Intent(this@App, RecipientInputActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                setOnClickPendingIntent(R.id.btn_messages, PendingIntent.getActivity(this@App, 1, Intent(this@App, SplashActivity::class.java).setData(Uri.parse("https://" + "sampleMessenger".lowercase(Locale.ROOT) + ".page.example/messages")), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                setOnClickPendingIntent(R.id.btn_contacts, PendingIntent.getActivity(this@App, 1, Intent(this@App, SplashActivity::class.java).setData(Uri.parse("https://" + "sampleMessenger".lowercase(Locale.ROOT) + ".page.example/contacts")), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                setOnClickPendingIntent(R.id.btn_games, PendingIntent.getActivity(this@App, 1, Intent(this@App, SplashActivity::class.java).setData(Uri.parse("https://" + "sampleMessenger".lowercase(Locale.ROOT) + ".page.example/games")), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                setOnClickPendingIntent(R.id.btn_settings, PendingIntent.getActivity(this@App, 1, Intent(this@App, SplashActivity::class.java).setData(Uri.parse("https://" + "sampleMessenger".lowercase(Locale.ROOT) + ".page.example/airmsg")), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                // From Android S on, the compact view drops the divider background and clears
                // every button label.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setInt(R.id.divider, "setBackgroundResource", 0)
                    setTextViewText(R.id.btn_dial, "")
                    setTextViewText(R.id.btn_messages, "")
                    setTextViewText(R.id.btn_contacts, "")
                    setTextViewText(R.id.btn_games, "")
                    setTextViewText(R.id.btn_settings, "")
                }
            })
            // The expanded view has the same buttons and intents, but on S and later it clears
            // only the divider and keeps the labels.
            notificationBuilder.setCustomBigContentView(RemoteViews(packageName, R.layout.persistent_notification).apply {
                setViewVisibility(R.id.btn_games, if (resources.getBoolean(R.bool.tab_games)) View.VISIBLE else View.GONE)
                setOnClickPendingIntent(R.id.btn_dial, PendingIntent.getActivity(this@App, 1, Intent(this@App, RecipientInputActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                setOnClickPendingIntent(R.id.btn_messages, PendingIntent.getActivity(this@App, 1, Intent(this@App, SplashActivity::class.java).setData(Uri.parse("https://" + "sampleMessenger".lowercase(Locale.ROOT) + ".page.example/messages")), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                setOnClickPendingIntent(R.id.btn_contacts, PendingIntent.getActivity(this@App, 1, Intent(this@App, SplashActivity::class.java).setData(Uri.parse("https://" + "sampleMessenger".lowercase(Locale.ROOT) + ".page.example/contacts")), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                setOnClickPendingIntent(R.id.btn_games, PendingIntent.getActivity(this@App, 1, Intent(this@App, SplashActivity::class.java).setData(Uri.parse("https://" + "sampleMessenger".lowercase(Locale.ROOT) + ".page.example/games")), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                setOnClickPendingIntent(R.id.btn_settings, PendingIntent.getActivity(this@App, 1, Intent(this@App, SplashActivity::class.java).setData(Uri.parse("https://" + "sampleMessenger".lowercase(Locale.ROOT) + ".page.example/airmsg")), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setInt(R.id.divider, "setBackgroundResource", 0)
                }
            })
            notificationManager.notify(null, 30, notificationBuilder.build())
        } else {
            // Same tag and ID as the notify call, so this removes that notification.
            notificationManager.cancel(null, 30)
        }
    }

    companion object {
        /**
         * Below Android S this is 0, so OR-ing it into PendingIntent flags changes nothing there.
         */
        @JvmField
        val mutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 33554432 else 0
        /**
         * Locale.ROOT keeps the digits the same in every user locale; dateFormat gives eight
         * digits, timestampFormat the same eight plus an underscore and six more.
         */
        @JvmField
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
        @JvmField
        val timestampFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT)

        @JvmStatic
        fun scheduleDelayedSend(app: App, triggerTime: Long) {
            app.enqueueWork(triggerTime, DelayedSendWorker::class.java, "DSW", null)
        }

        @JvmStatic
        fun runInBackground(task: () -> Any?, callback: ((Any?) -> Any?)?) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(ActionRunnable(1, task, callback))
        }

        @JvmStatic
        fun handlePurchaseValidatorResult(validationResult: PurchaseValidatorResponse, callerActivity: BaseActivity?) {
            if (validationResult.expires <= 0L && validationResult.msg?.isNotEmpty() == true && callerActivity != null) {
                AlertDialog.Builder(callerActivity)
                    .setTitle("Premium purchase failed")
                    .setMessage(validationResult.msg)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton("Report Error", DialogClickHandler(0, callerActivity, validationResult))
                    .show()
            }
        }
    }
}
