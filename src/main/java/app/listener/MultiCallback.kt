/*
 * Implements several listener interfaces on one object that carries only a kind number, and only
 * the transition relay branches on that kind. Window insets become view margins, task failures go
 * to the app logger, and transformed bytes pass through a static helper. Billing and ad inspector
 * results are dropped. The companion fades out a holder's container and passes the insets provider
 * to the listener attached for the animation's end.
 */
package app.listener

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateInterpolator
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.transition.Transition
import app.actions.AnimatorEndListener
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import app.media.MultiTypeHolder
import app.ui.InsetsStub
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.internal.FeatureManager
import com.google.android.datatransport.Transformer
import com.google.android.gms.ads.AdInspectorError
import com.google.android.gms.ads.OnAdInspectorClosedListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.inappmessaging.internal.injection.modules.TransportClientModule
import com.soltetix.messenger.AppLogger
import org.json.JSONObject

class MultiCallback(val kind: Int) : Transformer<Any?, Any?>, OnApplyWindowInsetsListener, OnFailureListener,
    OnAdInspectorClosedListener, FeatureManager.Callback,
    AcknowledgePurchaseResponseListener, ConsumeResponseListener {

    /**
     * Margins are replaced with the inset values, not added to, so repeated dispatches never
     * accumulate; the view's layout params must be MarginLayoutParams or the cast throws.
     * Reassigning layoutParams requests a new layout, and returning CONSUMED keeps the insets from
     * reaching child views.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // System bars, IME and display cutout
        val s = insets.getInsets(143)
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.leftMargin = s.left
        params.topMargin = s.top
        params.rightMargin = s.right
        params.bottomMargin = s.bottom
        view.layoutParams = params
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * Every failure is logged under the same tag, whatever the kind.
     */
    override fun onFailure(exception: Exception) {
        AppLogger.logError("SettingsBackupActivity.handleSignInResult", exception)
    }

    /**
     * Replays one lifecycle event on the given listener. Kinds 13 to 16 map to start, end, cancel
     * and pause, and any other kind, such as 0, resumes. Only start and end receive isReverse.
     */
    fun a(transitionListener: Transition.TransitionListener, transition: Transition, isReverse: Boolean) {
        when (kind) {
            13 -> {
                transitionListener.onTransitionStart(transition, isReverse)
            }
            14 -> {
                transitionListener.onTransitionEnd(transition, isReverse)
            }
            15 -> {
                transitionListener.onTransitionCancel(transition)
            }
            16 -> {
                transitionListener.onTransitionPause(transition)
            }
            else -> {
                transitionListener.onTransitionResume(transition)
            }
        }
    }

    /**
     * Accepts only a ByteArray, which is passed to a static helper on TransportClientModule; any
     * other input fails the cast.
     */
    override fun apply(bytes: Any?): Any? {
        return TransportClientModule.b(bytes as ByteArray)
    }

    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
        // Nothing to do with the result
    }

    override fun onConsumeResponse(result: BillingResult, ignored: String) {
        // Nothing to do with the result
    }

    fun createPostRequest(
        token: AccessToken?,
        path: String?,
        params: JSONObject?,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        throw UnsupportedOperationException("Facebook SDK's graph request factory: library internals")
    }

    /**
     * The inspector error argument is ignored.
     */
    override fun onAdInspectorClosed(error: AdInspectorError?) {
    }

    override fun onCompleted(success: Boolean) {
        // Facebook's own feature callbacks (kinds 19 to 28 and the rest) need the SDK's internals and are left out.
        throw UnsupportedOperationException("Facebook feature callbacks: library internals") /* when (kind) {
            19 -> FacebookSdk.g(success)
            20 -> FacebookSdk.f(success)
            21 -> FacebookSdk.a(success)
            22 -> FacebookSdk.c(success)
            23 -> FacebookSdk.h(success)
            24 -> `AppEventsManager$start$1`.i(success)
            25 -> `AppEventsManager$start$1`.h(success)
            26 -> `AppEventsManager$start$1`.n(success)
            27 -> `AppEventsManager$start$1`.c(success)
            28 -> `AppEventsManager$start$1`.e(success)
            else -> `AppEventsManager$start$1`.a(success)
        } */
    }

    companion object {
        /**
         * Fades the holder's container from fully opaque to transparent over 250 ms, and the
         * anticipate interpolator first moves the value slightly back before the fade. The end
         * listener, which holds the provider, is added before start so it is in place when the
         * animation ends.
         */
        @JvmStatic
        fun fadeOut(provider: InsetsStub) {
            val animation = ObjectAnimator.ofFloat(
                (provider.impl as MultiTypeHolder).getContainer(),
                View.ALPHA,
                1.0f,
                0.0f
            )
            animation.interpolator = AnticipateInterpolator()
            animation.duration = 250L
            animation.addListener(AnimatorEndListener(provider))
            animation.start()
        }
    }
}
