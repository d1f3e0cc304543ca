/*
 * Forwards callbacks from many platform and library listener interfaces to one stored target
 * object, which each method casts to the type it needs. Only onCommitContent, execute and
 * onSuccess branch on kind, and every other method assumes a single target type whatever the kind.
 * The adapter holds no state beyond its two constructor values. Whoever creates it must pair each
 * kind with a matching target and hand the instance to the matching interface, or the cast throws
 * ClassCastException when the callback fires.
 */
package app.listener

import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.c_2
import androidx.core.view.d_2
import app.actions.ActionCallback
import app.actions.ResultAction
import app.actions.SuccessAction
import app.ads.RewardedAdSession
import app.compat.ContentInfoBuilder31
import app.contacts.ChatTabsFragment
import app.contacts.ProfileCallback
import androidx.core.view.inputmethod.InputContentInfoCompat
import app.rx.EmitterSource
import app.rx.EventEmitter
import app.streams.QueuedEmitter
import app.tasks.TaskCallback
import app.translate.LanguageDialogCallback
import app.translate.TranslationCallback
import app.translate.UiCallback
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.facebook.appevents.internal.FileDownloadTask
import com.facebook.appevents.ml.ModelManager
import com.facebook.cache.common.CacheKey
import com.facebook.common.internal.Predicate
import com.facebook.fresco.animation.backend.AnimationBackend
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.core.ImagePipeline
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.android.datatransport.Transport
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.firebase.inappmessaging.internal.MetricsLoggerClient
import com.google.firebase.inappmessaging.internal.ProgramaticContextualTriggers
import com.google.firebase.inappmessaging.internal.injection.modules.ProgrammaticContextualTriggerFlowableModule
import com.google.firebase.inappmessaging.internal.injection.modules.TransportClientModule
import com.soltetix.messenger.AppLogger
import com.soltetix.messenger.R
import com.soltetix.messenger.main.SettingsRingtoneActivity
import com.soltetix.messenger.premium.CoinsPurchaseActivity
import com.soltetix.messenger.premium.PremiumSaleActivity
import com.soltetix.messenger.utils.ImeEditText
import java.io.File

/**
 * target may be null only for onConsentInfoUpdateFailure, which checks it. The other methods that
 * read target cast it to a non-null type, so a null target throws there.
 */
class CallbackAdapter(
    val target: Any?,
    val kind: Int
) : EmitterSource,
    ProgramaticContextualTriggers.Listener,
    MetricsLoggerClient.EngagementMetricsLoggerInterface,
    OnSuccessListener<Any?>,
    BottomNavigationView.OnNavigationItemSelectedListener,
    TabLayoutMediator.TabConfigurationStrategy,
    ProductDetailsResponseListener,
    SkuDetailsResponseListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    OnUserEarnedRewardListener,
    FileDownloadTask.Callback,
    AnimationBackend.Listener,
    Predicate<Any?>,
    LoginClient.OnCompletedListener,
    SynchronizationGuard.CriticalSection<Any?>, androidx.core.view.inputmethod.InputConnectionCompat.OnCommitContentListener {

    /**
     * Kind 20 wraps committed IME content into a ContentInfoCompat for an AppCompatEditText, and
     * any other kind hands it to an ImeEditText's own listener. Both paths return false, the
     * initial value of handled, when the read permission request throws.
     */
    override fun onCommitContent(info: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
        var handled = false
        return when (kind) {
            20 -> {
                val sdk = Build.VERSION.SDK_INT
                var extras = opts
                // Flag 1 asks for read permission on the content URI
                if (sdk >= 25 && (flags and 1) != 0) {
                    try {
                        info.impl.requestPermission()
                    } catch (e: Exception) {
                        Log.w(
                            "InputConnectionCompat",
                            "Can't insert content from IME; requestPermission() failed",
                            e
                        )
                        return handled
                    }
                    // The unwrapped content info goes into a copy of the extras, so the caller's
                    // Bundle is not changed; a null Bundle is replaced by a fresh one.
                    val parcelable = info.impl.unwrap() as Parcelable
                    extras = if (extras == null) Bundle() else Bundle(extras)
                    extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
                }
                val impl = info.impl
                // Builds a one-item clip from the content URI and the IME's description; the link
                // URI and extras are set on the builder afterwards.
                val data = ClipData(impl.getDescription(), ClipData.Item(impl.getContentUri()))
                val builder: c_2
                // From API 31 a dedicated builder is used; earlier versions fill the compat
                // builder's fields directly with the same clip and the same integer 2.
                if (sdk >= 31) {
                    builder = ContentInfoBuilder31(data, 2)
                } else {
                    val compatBuilder = d_2()
                    builder = compatBuilder
                    compatBuilder.b = data
                    compatBuilder.c = 2
                }
                builder.e(impl.getLinkUri())
                builder.setExtras(extras)
                val payload: ContentInfoCompat = builder.build()
                // performReceiveContent returns whatever part of the payload no receiver consumed.
                // So null means the view took everything and the commit counts as handled, while
                // any remainder makes the method return false.
                if (ViewCompat.performReceiveContent(target as AppCompatEditText, payload) == null) {
                    handled = true
                }
                handled
            }
            else -> {
                // Requests the same read permission under the same API 25 condition, but stores
                // nothing in extras and ignores opts.
                val grantRead = (flags and 1) != 0
                val sdk = Build.VERSION.SDK_INT
                val impl = info.impl
                if (sdk >= 25 && grantRead) {
                    try {
                        impl.requestPermission()
                    } catch (e: Exception) {
                        return handled
                    }
                }
                // With a listener attached, the listener receives the content info and the
                // permission is not released here; without one the permission is released at once.
                // Either way the method returns true, even if nothing used the content.
                val listener = (target as ImeEditText).contentListener
                if (listener != null) {
                    listener.invoke(info)
                } else {
                    impl.releasePermission()
                }
                true
            }
        }
    }

    /**
     * Predicate over cache keys: true when the key refers to the target URI, so the target must be
     * a non-null Uri.
     */
    override fun apply(o: Any): Boolean {
        return (o as CacheKey).containsUri(target as Uri)
    }

    /**
     * Only a zero response code is processed. Each product whose ID matches one of the three coin
     * packs has its details stored as that pack layout's tag and its formatted one-time price
     * shown. When there is no one-time offer the text is empty. Unknown IDs are skipped, and an
     * empty list changes nothing.
     */
    override fun onProductDetailsResponse(result: BillingResult, list: List<ProductDetails>) {
        if (result.responseCode == 0) {
            for (item in list) {
                val details = item
                val activity = target as CoinsPurchaseActivity
                when (details.productId) {
                    "com.soltetix.hide.sms.coins.12k" -> {
                        (activity.binding.pack12kLayout as LinearLayout).tag = details
                        (activity.binding.price12kText as TextView).text =
                            details.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                    }
                    "com.soltetix.hide.sms.coins.4k" -> {
                        (activity.binding.pack4kLayout as LinearLayout).tag = details
                        (activity.binding.price4kText as TextView).text =
                            details.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                    }
                    "com.soltetix.hide.sms.coins.1k" -> {
                        (activity.binding.pack1kLayout as LinearLayout).tag = details
                        (activity.binding.price1kText as TextView).text =
                            details.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                    }
                }
            }
        }
    }

    /**
     * Needs a zero response code and a non-null list, and acts only on the single special-offer
     * SKU, skipping every other one. The match's details become the buy button's tag and its price
     * the button text; if several entries match, the last one wins.
     */
    override fun onSkuDetailsResponse(result: BillingResult, list: List<SkuDetails>?) {
        if (result.responseCode == 0 && list != null) {
            for (item in list) {
                val details = item
                val productId = details.sku
                if (productId != "com.soltetix.hide.sms.special.offer.50") {
                    continue
                }
                val activity = target as PremiumSaleActivity
                (activity.binding.buyButton as Button).tag = details
                // The price comes formatted, e.g. "$11.99".
                val price = details.price
                (activity.binding.buyButton as Button).text = price
            }
        }
    }

    /**
     * Runs inside the synchronization guard and returns what the store call returns: kind 28
     * cleans the EventStore, and any other kind loads client metrics from a
     * ClientHealthMetricsStore.
     */
    override fun execute(): Any? {
        return when (kind) {
            28 -> (target as EventStore).cleanUp()
            else -> (target as ClientHealthMetricsStore).loadClientMetrics()
        }
    }

    /**
     * Hands the target Transport and the event bytes to a static helper on TransportClientModule.
     */
    override fun logEvent(bytes: ByteArray) {
        TransportClientModule.a(target as Transport<*>, bytes)
    }

    override fun onAnimationLoaded() {
        throw UnsupportedOperationException("Fresco AnimatedDrawable2's own listener: library internals")
    }

    override fun onComplete(file: File) {
        throw UnsupportedOperationException("Facebook ModelManager's own download step: library internals")
    }

    override fun onCompleted(result: LoginClient.Result) {
        throw UnsupportedOperationException("Facebook LoginFragment's own completion step: library internals")
    }

    /**
     * Titles tabs by position: 0 and 1 get their own strings, and every later position, such as 2,
     * gets the music title.
     */
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        val context: Context = target as SettingsRingtoneActivity
        tab.text = when (position) {
            0 -> context.getString(R.string.ringtone_tab_standard)
            1 -> context.getString(R.string.ringtone_tab_custom)
            else -> context.getString(R.string.ringtone_tab_music)
        }
    }

    /**
     * Logs the error code and message first, then passes the FormError to the optional callback;
     * with a null target it only logs.
     */
    override fun onConsentInfoUpdateFailure(formError: FormError) {
        AppLogger.log(
            "AdManager.checkConsent.requestConsentInfoUpdate",
            "Failed with " + formError.errorCode + ": " + formError.message
        )
        val callback = target as ActionCallback?
        if (callback != null) {
            callback.invoke(formError)
        }
    }

    /**
     * Passes the target EventEmitter and the trigger name to a static helper on the module.
     */
    override fun onEventTrigger(trigger: String) {
        ProgrammaticContextualTriggerFlowableModule.a(target as EventEmitter, trigger)
    }

    /**
     * The fragment's showTab result is returned unchanged, and BottomNavigationView marks the item
     * selected only when it is true.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        return (target as ChatTabsFragment).showTab(itemId)
    }

    /**
     * Kinds not listed fall back to UiCallback, so a target of any other type fails its
     * cast here.
     */
    override fun onSuccess(result: Any?) {
        // Several kinds share a target type. Kinds 3, 4 and 7 all call ActionCallback, 13 and 14
        // call LanguageDialogCallback, and 17 and 18 call TranslationCallback. Kind 12 reaches
        // UiCallback just as unlisted kinds do.
        when (kind) {
            3 -> (target as ActionCallback).invoke(result)
            4 -> (target as ActionCallback).invoke(result)
            5 -> (target as SuccessAction).invoke(result)
            7 -> (target as ActionCallback).invoke(result)
            8 -> (target as ProfileCallback).invoke(result)
            12 -> (target as UiCallback).invoke(result)
            13 -> (target as LanguageDialogCallback).invoke(result)
            14 -> (target as LanguageDialogCallback).invoke(result)
            15 -> (target as ResultAction).invoke(result)
            16 -> (target as TaskCallback).invoke(result)
            17 -> (target as TranslationCallback).invoke(result)
            18 -> (target as TranslationCallback).invoke(result)
            else -> (target as UiCallback).invoke(result)
        }
    }

    /**
     * Only sets the session's flag; the reward's type and amount are not read.
     */
    override fun onUserEarnedReward(reward: RewardItem) {
        (target as RewardedAdSession).rewardEarned = true
    }

    /**
     * The module target and the emitter go to a static helper; the emitter must be a QueuedEmitter
     * or the cast throws.
     */
    override fun subscribe(emitter: EventEmitter) {
        ProgrammaticContextualTriggerFlowableModule.b(
            target as ProgrammaticContextualTriggerFlowableModule,
            emitter as QueuedEmitter
        )
    }
}
