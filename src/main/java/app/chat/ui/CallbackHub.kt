/*
 * Adapts one object to many callback interfaces (map camera idle, Play review, Billing product
 * details, future completers, TDLib results, Task failures and others), keeping what each callback
 * needs in target and owner. Each override casts target and owner to the types its caller
 * supplied, so a hub has to be built with the pair matching the callback it is registered as. A
 * mismatched pair fails with ClassCastException when the callback fires. Where one interface
 * serves several uses, kind picks the branch, and the two secondary constructors fix kind at 6 and
 * 4.
 */
package app.chat.ui

import android.app.Activity
import android.app.Dialog
import android.location.Geocoder
import android.os.Build
import android.view.View
import androidx.activity.ComponentActivity
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.os.CancellationSignal
import androidx.lifecycle.Lifecycle
import app.actions.BaseActivity
import app.actions.DismissCallback
import app.actions.MessengerCallback
import app.telegram.TelegramManager
import app.translate.Translator
import app.util.tracing.DirectExecutor
import app.util.tracing.FutureListener
import app.util.tracing.StoreLauncher
import app.wifidirect.TaskRunnable
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.facebook.appevents.codeless.CodelessManager
import com.facebook.appevents.internal.FileDownloadTask
import com.facebook.appevents.ml.Model
import com.facebook.appevents.ml.ModelManager
import com.facebook.cache.common.WriterCallback
import com.facebook.imagepipeline.cache.BufferedDiskCache
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.internal.FetchedAppSettings
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplay
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks
import com.google.firebase.inappmessaging.model.InAppMessage
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.chat.LocationActivity
import com.soltetix.messenger.premium.PremiumActivity
import java.io.File
import java.io.OutputStream
import java.util.Date
import java.util.HashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

// One class serving many callback types; kind picks the behaviour where a callback has several
class CallbackHub @JvmOverloads constructor(
    val kind: Int,
    val target: Any?,
    val owner: Any?
) : GoogleMap.OnCameraIdleListener, OnCompleteListener<ReviewInfo>, ProductDetailsResponseListener,
    CallbackToFutureAdapter.Resolver<Any?>, Client.ResultHandler, OnFailureListener,
    FileDownloadTask.Callback, CancellationSignal.OnCancelListener,
    WriterCallback, SynchronizationGuard.CriticalSection<Any?>, FirebaseInAppMessagingDisplay,
    Continuation<Any?, Any?> {
    /**
     * Starts the owner function on the target executor as the body of a CallbackToFutureAdapter
     * future. One AtomicBoolean is handed to both the cancellation listener and the runnable, so
     * they share a single cancellation state rather than each keeping its own.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        val cancelled = AtomicBoolean(false)
        val callback = FutureListener(cancelled, 1)
        completer.addCancellationListener(callback, DirectExecutor)
        val runnable = TaskRunnable(cancelled, completer, owner as Function0<*>)

        (target as Executor).execute(runnable)
        // CallbackToFutureAdapter uses the returned object only as a debug label in the future's
        // toString.
        return Unit
    }

    /**
     * Publishes the formatted price of the subscription whose id equals target to the
     * PremiumActivity in owner. A failed response, no matching id, a product with no subscription
     * offers, or a last phase without a price all end with no call.
     */
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>
    ) {
        val br = billingResult.responseCode
        // Zero is BillingClient's OK response code; every other code is ignored.
        if (br == 0) {
            productDetailsList.forEach { product ->
                if (product.productId == target as String) {
                    product.subscriptionOfferDetails?.firstOrNull()?.apply {
                        // Takes the first offer's last pricing phase, which for a free trial
                        // followed by a monthly charge is the recurring charge, not the trial.
                        pricingPhases?.pricingPhaseList?.lastOrNull()?.apply {
                            val token = formattedPrice
                            if (token != null) {
                                val activity = owner as PremiumActivity
                                // runOnUiThread runs the runnable on the activity's main thread,
                                // at once if already there, otherwise posted.
                                activity.runOnUiThread(
                                    TaskRunnable(
                                        activity,
                                        8,
                                        token,
                                        product
                                    )
                                )
                                // forEach and apply are inline, so this returns from the whole
                                // method: only the first matching product with a price is
                                // published.
                                return
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards the in-app message and its callbacks to the display helper, with target as the
     * display instance and owner as the host activity.
     */
    override fun displayMessage(
        inAppMessage: InAppMessage,
        callbacks: FirebaseInAppMessagingDisplayCallbacks
    ) {
        com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplay.a(
            (target as com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplay),
            (owner as Activity),
            inAppMessage,
            callbacks
        )
    }

    override fun execute(): Any? {
        return when (kind) {
            13 -> {
                throw UnsupportedOperationException("datatransport Uploader's own upload step: library internals")
            }
            else -> {
                throw UnsupportedOperationException("datatransport Uploader's own upload step: library internals")
            }
        }
    }

    /**
     * Reverse-geocodes the map centre each time the camera stops moving, showing the progress bar
     * before the lookup starts.
     */
    override fun onCameraIdle() {
        val target = (target as GoogleMap).cameraPosition.target
        val owner = (owner as LocationActivity)
        val binding = owner.binding
        binding.progressBar.setVisibility(View.VISIBLE)
        // The Geocoder listener form that GeocodeCallback implements exists only from API 33;
        // older releases take the background path below.
        if (Build.VERSION.SDK_INT >= 33) {
            GeocoderCompat.reverseGeocode(
                Geocoder(owner),
                target!!.latitude, target.longitude,
                GeocodeCallback(owner, target)
            )
        } else {
            // prepareGeocode runs first, then both callbacks go to App.runInBackground with the
            // same activity and position.
            owner.prepareGeocode()
            App.runInBackground(
                DismissCallback(6, owner, target),
                MessengerCallback(
                    7,
                    owner,
                    target
                )
            )
        }
    }

    override fun onCancel() {
        throw UnsupportedOperationException("androidx transition's own cancel step: library internals")
    }

    /**
     * With a ReviewInfo it launches the in-app review flow through the ReviewManager in owner; if
     * the request failed it opens the app's store page instead.
     */
    override fun onComplete(task: Task<ReviewInfo>) {
        val owner = target as BaseActivity
        // The rated flag is stored before the outcome is checked, so both the review flow and the
        // store-page fallback leave it set; apply writes asynchronously.
        owner.app.prefs.prefs.edit().putBoolean("ratedApp", true).apply()
        if (task.isSuccessful) {
            val result = task.result
            val handler = this.owner as ReviewManager
            handler.launchReviewFlow(owner, result)
        } else {
            StoreLauncher.openAppPage(owner)
        }
    }

    /**
     * Shows the translator's error dialog when a Task fails; kind decides where the activity and
     * translator are found.
     */
    override fun onFailure(e: Exception) {
        when (kind) {
            6 -> {
                val owner = target as ComponentActivity
                // Only from STARTED onward, so no dialog is shown on an activity that has stopped
                // or been destroyed; otherwise the failure is dropped.
                if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    ((this.owner as Ref.ObjectRef<*>).element as Dialog?)?.dismiss()
                    Translator.showErrorDialog(owner)
                }
            }
            // Kind 7 and the default differ only in the activity type owner is cast to.
            7 -> {
                val owner = owner as Activity
                target as Translator

                target.showErrorDialog(owner)
            }
            else -> {
                val owner = owner as ComponentActivity
                target as Translator

                target.showErrorDialog(owner)
            }
        }
    }

    /**
     * Builds a kind 6 hub for onFailure: the activity becomes target and the dialog ref becomes
     * owner, the reverse of the parameter order.
     */
    constructor(
        owner: ComponentActivity,
        target: Ref.ObjectRef<*>,
        translator: Translator
    ) : this(6, owner, target)

    constructor(target: Executor, owner: Function0<*>) : this(4, target, owner)

    override fun onComplete(file: File) {
        throw UnsupportedOperationException("Facebook ModelManager's own download step: library internals") /* ModelManager.TaskHandler.Companion.a(
            (this.target as ModelManager.TaskHandler),
            (owner as Model),
            file
        ) */
    }

    /**
     * A hub with a handler function in target logs each result and passes it to that handler; one
     * without forwards the object to the TelegramManager in owner as an update.
     */
    override fun onResult(paramObject: TdApi.Object?) {
        val handler = target as ((TdApi.Object) -> Any?)?
        if (handler != null) {
            AppUtils.logDebug("Telegram.send", "<- $paramObject")
            // A null result throws NullPointerException here, as it does in the update branch.
            handler.invoke(paramObject!!)
        } else {
            owner as TelegramManager
            owner.onUpdate(paramObject!!)
        }
    }

    fun onShake() {
        target as FetchedAppSettings
        owner as String
        throw UnsupportedOperationException("Facebook codeless indexing's shake step: library internals")
    }

    override fun then(task: Task<Any?>): Any? {
        // Remote Config's own fetch and realtime steps need the library's internals, which its stand-in lacks: left out.
        throw UnsupportedOperationException("Remote Config steps: library internals") /* return when (kind) {
            16 -> {
                target as ConfigFetchHandler

                owner as Date

                ConfigFetchHandler.c(target, owner, task)
            }
            17 -> {
                target as ConfigFetchHandler

                owner as HashMap<*, *>

                ConfigFetchHandler.d(target, owner, task)
            }
            else -> {
                target as ConfigRealtimeHttpClient
                owner as Task<*>

                ConfigRealtimeHttpClient.a(target, owner, task)
            }
        } */
    }

    override fun write(os: OutputStream) {
        throw UnsupportedOperationException("Fresco BufferedDiskCache's own write step: library internals")
    }
}
