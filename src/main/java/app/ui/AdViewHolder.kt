/*
 * Fills a recycler row with either a network native ad or an in-app promotion card, using one
 * AdViews wrapper per container. loadAd hides the row for premium users and allows at most one
 * request a minute. It then takes a ready ad from the shared ad manager's queue, or registers this
 * holder as a weakly referenced waiting listener and starts a load. When the manager is offline or
 * not initialized, it shows a promotion at once. onNativeAdLoaded takes the result from any of
 * these paths, destroys the previously held ad and binds the new content. setLoading draws a
 * skeleton placeholder while waiting, and every served row collapses a minute later.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.premium.InviteFriendsActivity
import app.util.ContextUtils

import java.lang.ref.WeakReference

/**
 * The holder inflates view_advertisement itself; beforeLabel is passed to both wrappers to show or
 * hide their media container.
 */
class AdViewHolder(parent: ViewGroup, beforeLabel: Boolean) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_advertisement, parent, false)), Refreshable {
    /**
     * Time of the last load attempt in milliseconds, read by the one-minute throttle in loadAd;
     * the initial zero lets the first call through.
     */
    private var lastLoadTime = 0L
    /**
     * Native ad currently shown, kept so it can be destroyed when replaced; null while a promotion
     * card is shown.
     */
    private var currentAd: NativeAd? = null

    private val nativeAdView = itemView.findViewById<NativeAdView>(R.id.nativeAdView)
    private val customAdView = this@AdViewHolder.itemView.findViewById<ViewGroup>(R.id.customAdView)
    /**
     * Both wrappers require the first child of their container to be a ConstraintLayout holding
     * the ad views.
     */
    private val nativeViews = AdViews((nativeAdView.getChildAt(0) as ConstraintLayout), beforeLabel)
    private val customViews = AdViews((customAdView.getChildAt(0) as ConstraintLayout), beforeLabel)

    override fun loadAd() {
        val application = AppUtils.getApp(itemView.context)
        // Premium users get a row with zero height and margins, so the list shows no gap, and no
        // ad is requested.
        if (application.prefs.isPremium) {
            itemView.visibility = View.GONE
            itemView.layoutParams = (itemView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                height = 0
                topMargin = 0
                bottomMargin = 0
            }
            return
        }

        // Throttle example: after an attempt at t=0 ms, a call at t=30000 returns here and a call
        // at t=60001 proceeds. The premium branch above runs before this check, so hiding is never
        // throttled.
        if (System.currentTimeMillis() - lastLoadTime < 60000L) return

        // Proceeds when the context is not an Activity or is an activity that is not finishing;
        // the timestamp is set only inside, so a finishing activity does not use up the throttle
        // window.
        if ((itemView.context as? Activity)?.isFinishing != true) {
            lastLoadTime = System.currentTimeMillis()
            setLoading(true)

            val adManager = AppUtils.getApp(itemView.context).adManager
            // Drop waiting listeners that were collected or belong to this holder.
            synchronized(adManager.queuedActions) {
                var index = 0
                // The index advances only past kept entries, because removeAt shifts the next
                // element into the current slot; together with the re-add below, the holder is
                // listed at most once.
                while (index < adManager.queuedActions.size) {
                    val listener = adManager.queuedActions[index].get()
                    if (listener != null && listener != this) {
                        index++
                        continue
                    }
                    adManager.queuedActions.removeAt(index)
                }
            }
            ContextUtils.appContext.getString(R.string.native_ad_unit_id)
            // Without an initialized manager or a network connection, the call below serves a
            // promotion card instead.
            if (adManager.initialized && adManager.app.isNetworkConnected) {
                synchronized(adManager.queuedCallbacks) {
                    // Queued ads that are too old are discarded.
                    if (adManager.queuedCallbacks.isNotEmpty() && System.currentTimeMillis() > adManager.lastLoadTime) {
                        // Once the current time passes the manager's lastLoadTime, every queued ad
                        // is counted as a timeout for slot 3 and all are dropped together, so a
                        // stale queue is never partly served.
                        adManager.slotStats[3].timeoutCount += adManager.queuedCallbacks.size
                        adManager.queuedCallbacks.clear()
                        adManager.lastLoadTime = 0L
                        AppUtils.logEvent(adManager.app, App.AnalyticsEvent.AdEvent, "type", "NativeTimeout")
                    }
                    if (adManager.queuedCallbacks.isNotEmpty()) {
                        // The oldest queued ad is delivered synchronously here, so the holder is
                        // not added to queuedActions on this path.
                        onNativeAdLoaded(adManager.queuedCallbacks.removeAt(0))
                        AppUtils.logEvent(adManager.app, App.AnalyticsEvent.AdEvent, "type", "NativeShown")
                        adManager.slotStats[3].shownCount++
                        // Pre-load another one.
                        if (adManager.queuedCallbacks.size <= 1) adManager.loadNativeAds()
                        return
                    }
                }

                synchronized(adManager.queuedActions) {
                    // Only a weak reference is queued, so the manager does not keep a discarded
                    // holder reachable; cleared entries are pruned by the loop above on the next
                    // call.
                    adManager.queuedActions.add(WeakReference(this))
                }
                adManager.loadNativeAds()
                return
            }
            // Null selects the promotion-card branch in onNativeAdLoaded.
            onNativeAdLoaded(null)
        }
    }

    override fun onNativeAdLoaded(ad: NativeAd?) {
        // An ad that arrives after the activity started finishing is destroyed without being
        // shown.
        if ((itemView.context as? Activity)?.isFinishing == true) {
            ad?.destroy()
            return
        }

        // Clears the skeleton before either branch below sets the final visibility of the two
        // containers.
        setLoading(false)
        currentAd?.destroy()
        currentAd = null

        AppUtils.logDebug("AdViewHolder.onNativeAdLoaded", "Serving ${if (ad == null) "own" else "native"} ad to ${itemView.context::class.java.toString()}")

        val customAdView = customAdView
        val nativeAdView = nativeAdView
        // A null ad means no network ad was served, so one promotion is picked at random from
        // features the user has not yet used or set up.
        if (ad == null) {
            nativeAdView.visibility = View.GONE
            customAdView.visibility = View.VISIBLE

            val adManager = AppUtils.getApp(itemView.context).adManager
            val context = adManager.app
            val app = AppUtils.getApp(context)
            // Each condition below adds one candidate card whose target opens a screen through the
            // manager's main intent or runs a CustomAdAction.
            val customAds = ArrayList<CustomAd>()
            if (!app.prefs.isTelegramOn) {
                customAds.add(CustomAd(R.string.custom_ad_free_messages_title, R.string.custom_ad_free_messages_text, R.drawable.custom_ad_free_messages_icon, R.drawable.custom_ad_free_messages_image, adManager.createMainIntent("freeMessages")))
            }
            if (!app.prefs.isPremium) {
                customAds.add(CustomAd(R.string.custom_ad_premium_title, R.string.custom_ad_premium_text, R.drawable.custom_ad_premium_icon, R.drawable.custom_ad_premium_image, adManager.createMainIntent("premium")))
            }
            if (app.prefs.password == null) {
                customAds.add(CustomAd(R.string.custom_ad_lock_title, R.string.custom_ad_lock_text, R.drawable.custom_ad_lock_icon, R.drawable.custom_ad_lock_image, adManager.createMainIntent("settingsLock")))
            }
            if (app.secretChat.prefs?.getBoolean("usedAtLeastOnce", false) != true) {
                customAds.add(CustomAd(R.string.custom_ad_secret_chat_title, R.string.custom_ad_secret_chat_text, R.drawable.custom_ad_secret_chat_icon, R.drawable.custom_ad_secret_chat_image, adManager.createMainIntent("secretChat")))
            }
            if (ContextUtils.appContext.resources.getBoolean(R.bool.walking_mode_supported) && !app.prefs.isWalkingMode) {
                customAds.add(CustomAd(R.string.custom_ad_walking_mode_title, R.string.custom_ad_walking_mode_text, R.drawable.custom_ad_walking_mode_icon, R.drawable.custom_ad_walking_mode_image, adManager.createMainIntent("walkingMode")))
            }
            // Dark mode is offered only while no nightMode key has ever been stored, whatever its
            // value.
            if (!app.prefs.prefs.contains("nightMode")) {
                customAds.add(CustomAd(R.string.custom_ad_dark_mode_title, R.string.custom_ad_dark_mode_text, R.drawable.custom_ad_dark_mode_icon, R.drawable.custom_ad_dark_mode_image, adManager.createMainIntent("settingsDarkMode")))
            }
            if (!app.prefs.prefs.getBoolean("ratedApp", false)) {
                customAds.add(CustomAd(R.string.custom_ad_rate_title, R.string.custom_ad_rate_text, R.drawable.custom_ad_rate_icon, R.drawable.custom_ad_rate_image, action = CustomAdAction(app, 0)))
            }
            listOf(0, 1, 3)

            // Backup is only offered while there is no Drive access yet.
            val applicationContext = context.applicationContext
            // An account without the drive.appdata scope is treated as if no one were signed in.
            var account: GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(applicationContext)
            if (account != null && !account.grantedScopes.contains(Scope("https://www.googleapis.com/auth/drive.appdata"))) {
                account = null
            }
            // The Drive client only decides whether the backup card applies; no request is made
            // with it here.
            val drive = if (account != null) {
                val credential = GoogleAccountCredential.usingOAuth2(applicationContext, listOf("https://www.googleapis.com/auth/drive.appdata"))
                credential.selectedAccount = account.account
                Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory(), credential)
                    .setApplicationName("rocketCalculatorPlus").build()
            } else {
                null
            }
            if (drive == null) {
                customAds.add(CustomAd(R.string.custom_ad_backup_title, R.string.custom_ad_backup_text, R.drawable.custom_ad_backup_icon, R.drawable.custom_ad_backup_image, adManager.createMainIntent("settingsBackup")))
            }
            if (ContextUtils.appContext.resources.getBoolean(R.bool.promo_supported) && !app.prefs.prefs.getBoolean("promoDone", false)) {
                customAds.add(CustomAd(R.string.custom_ad_promo_title, R.string.custom_ad_promo_text, R.drawable.custom_ad_promo_icon, R.drawable.custom_ad_promo_image, action = CustomAdAction(app, 1)))
            }
            if (ContextUtils.appContext.resources.getBoolean(R.bool.invite_friends_supported) && app.prefs.invitedContactIds.isEmpty()) {
                customAds.add(CustomAd(R.string.custom_ad_invite_title, R.string.custom_ad_invite_text, R.drawable.custom_ad_invite_icon, R.drawable.custom_ad_invite_image,
                    Intent(context, InviteFriendsActivity::class.java)
                        .putExtra("com.soltetix.messenger.premium.EXTRA_MODE_REWARD", false)))
            }

            // Clicking the card calls loadAd again, but that call is still subject to the
            // one-minute throttle.
            customViews.bind(customAds.random()) { loadAd() }
        } else {
            nativeAdView.visibility = View.VISIBLE
            customAdView.visibility = View.GONE
            // Held so that the next load, or a finishing activity, can destroy it.
            currentAd = ad
            nativeViews.bind(ad)
        }

        // Every call posts its own collapse one minute later, whichever branch served the row.
        itemView.postDelayed({ collapse() }, 60000L)
    }

    /**
     * Promotion binding hides the small icon and loads the promotion's icon into the main image
     * through Glide with the application context, so the load is not tied to an activity
     * lifecycle.
     */
    private fun AdViews.bind(customAd: CustomAd, onClick: () -> Unit) {
        icon.visibility = View.INVISIBLE
        Glide.with(image.context.applicationContext).load(customAd.icon).into(image)

        headline.text = root.context.getString(customAd.title)
        body.text = root.context.getString(customAd.text)
        callToAction.text = root.context.getString(R.string.custom_ad_call_to_action)

        mediaView.visibility = View.GONE
        mediaPlaceholder.visibility = View.VISIBLE

        (root.parent as View).setOnClickListener {
            customAd.intent?.let { root.context.startActivity(it) }
            customAd.action?.invoke()
            onClick()
        }
        // The large image is set only while the placeholder's container is visible.
        if ((mediaPlaceholder.parent as View).visibility == View.VISIBLE) {
            mediaPlaceholder.setImageResource(customAd.image)
        }
    }

    /**
     * Throws unless root's parent is a NativeAdView, which the layout provides for nativeViews.
     */
    private fun AdViews.bind(ad: NativeAd) {
        // Check if it's safe to present.
        val activity = root.context as? Activity
        // For a finishing or destroyed activity the ad is left unbound, though onNativeAdLoaded
        // has already stored it as currentAd.
        if (activity?.isFinishing == true || activity?.isDestroyed == true) return

        val parent = root.parent as? NativeAdView
            ?: throw RuntimeException("Parent of inner ad view must be NativeAdView when using native ad")

        icon.visibility = View.VISIBLE
        val adIcon = ad.icon
        // Without an ad icon, any pending Glide load into the image is cleared first so it cannot
        // overwrite the avatar generated from the headline.
        if (adIcon != null)
            Glide.with(image).load(adIcon.drawable).apply(RequestOptions.circleCropTransform()).into(image)
        else {
            Glide.with(image).clear(image)
            image.setImageDrawable(ContextUtils.createAvatarDrawable(root.context, ad.headline ?: "", ad.headline ?: "", null))
        }

        val headlineText = ad.headline
        headline.text = headlineText

        val bodyText = ad.body
        body.text = bodyText

        val callToActionText = ad.callToAction
        callToAction.text = callToActionText

        mediaView.visibility = View.VISIBLE
        mediaPlaceholder.visibility = View.GONE

        // The asset views are registered before setNativeAd, so the ad SDK knows which view shows
        // each asset when the ad is attached.
        parent.iconView = image
        parent.headlineView = headline
        parent.bodyView = body
        parent.mediaView = mediaView
        parent.callToActionView = callToAction
        parent.setNativeAd(ad)
    }

    /**
     * Toggles the skeleton state of the custom container; the loading and loaded branches below
     * undo each other's widths, backgrounds, scale and tint.
     */
    fun setLoading(loading: Boolean) {
        // Ending the loading state makes the native container visible; onNativeAdLoaded then sets
        // the final choice right after.
        nativeAdView.visibility = if (!loading) View.VISIBLE else View.GONE
        customAdView.visibility = if (loading) View.VISIBLE else View.GONE
        customViews.apply {
            progressBar.visibility = if (loading) View.VISIBLE else View.GONE

            val rootLayout = root

            val title = headline
            val desc = body
            val buttonText = callToAction

            if (loading) {
                (rootLayout.parent as View).setOnClickListener(null)

                val image = this.image
                Glide.with(image.context.applicationContext).clear(image)
                // A blank avatar in the scrim color stands in for the icon while loading.
                image.setImageDrawable(ContextUtils.createAvatarDrawable(rootLayout.context, "", "", ContextCompat.getColor(image.context, R.color.scrim)))
                title.text = ""
                desc.text = ""
                buttonText.text = ""
            }

            // Loading narrows headline, body and button to 30%, 50% and 20% of the width to form
            // placeholder bars; the loaded state restores full width.
            ConstraintSet().apply {
                clone(rootLayout)
                constrainPercentWidth(R.id.nativeAdHeadline, if (loading) 0.3f else 1f)
                constrainPercentWidth(R.id.nativeAdBody, if (loading) 0.5f else 1f)
                constrainPercentWidth(R.id.nativeAdCallToAction, if (loading) 0.2f else 1f)
                applyTo(rootLayout)
            }
            // The bars get scrim backgrounds with alpha 0.5, 0.35 and 0.2, which become 127, 89
            // and 51 out of 255.
            title.background = if (loading) createScrimDrawable(0.5f) else null
            desc.background = if (loading) createScrimDrawable(0.35f) else null
            buttonText.background = if (loading) createScrimDrawable(0.2f) else null
            // Both states hide the media view; only the native binding makes it visible again.
            mediaView.visibility = View.GONE
            mediaPlaceholder.apply {
                visibility = View.VISIBLE
                // While loading, the placeholder icon is doubled in size and tinted; afterwards it
                // is cleared so the promotion image can be set.
                scaleX = if (loading) 2f else 1f
                scaleY = if (loading) 2f else 1f
                setImageDrawable(if (loading) ContextCompat.getDrawable(rootLayout.context, R.drawable.image) else null)
                if (loading) setColorFilter(ContextCompat.getColor(rootLayout.context, R.color.primary_subtle)) else clearColorFilter()
            }
        }
    }

    /**
     * Hides the content and end border and removes the vertical margins, without changing the
     * row's own height or visibility.
     */
    fun collapse() {
        itemView.findViewById<View>(R.id.content).visibility = View.GONE
        itemView.findViewById<View>(R.id.borderEnd).visibility = View.GONE

        itemView.layoutParams = (itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            topMargin = 0
            bottomMargin = 0
        }
    }
}
