/*
 * Collects callbacks for several AndroidX, billing, consent and Google task interfaces in one
 * class, and each implemented method casts the untyped target, extra and data slots to what it
 * needs. attachCompleter runs work on an executor and gives the same cancellation flag to the
 * future's cancellation listener and to the running work. reportProgress refreshes a foreground
 * notification and broadcasts the download percentage. The consent, purchase and
 * translation-failure callbacks pass their results on to app helpers. Only then uses kind to
 * choose what to do; the other methods ignore it.
 */
package app.actions

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.activity.ComponentActivity
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.util.handlePurchases
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import premium.ui.PremiumResultCallback

import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsTasks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.interop.rollouts.RolloutsStateSubscriber
import com.soltetix.messenger.ResourceDownloadService
import com.soltetix.messenger.premium.PremiumActivity

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.consent.ConsentFormListener
import app.consent.ConsentManager
import java.util.concurrent.Executor
import app.notifications.NotificationBuilder
import androidx.core.app.ServiceCompat
import app.translate.TranslateAction
import app.translate.Translator
import app.ui.ActivityRunner
import app.wifi.ActionRunnable
import app.work.CancelFlagRunnable
import app.work.SameThreadExecutor

import java.util.concurrent.atomic.AtomicBoolean

class MultiTask(val target: Any?, val kind: Int, val extra: Any?, val data: Any?) : CallbackToFutureAdapter.Resolver<Any?>,
    OnFailureListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener, Continuation<Any?, Any?>, PurchasesResponseListener,
    OnSuccessListener<Any?>,
    SynchronizationGuard.CriticalSection<Any?>
{
    /**
     * Fixes kind at 2, and puts the work lambda in extra and the label string in data, which is
     * the layout attachCompleter expects.
     */
    constructor(target: Executor, data: String, extra: () -> Any?) : this(target, 2, extra, data)

    /**
     * Returns the string in data, which CallbackToFutureAdapter uses as the future's debug label.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        // The same flag object goes to the cancellation listener and to the runnable that runs the
        // work.
        val done = AtomicBoolean(false)
        val cb = CancelFlagRunnable(done, 0)
        val exec = SameThreadExecutor.INSTANCE
        completer.addCancellationListener(cb, exec)
        @Suppress("UNCHECKED_CAST")
        val runnable = ActionRunnable(done, 10, completer, extra as () -> Any?)
        (target as Executor).execute(runnable)
        return data as String
    }

    /**
     * Does nothing when total is zero or negative, which avoids a division by zero. The percentage
     * uses integer division, so 7 of 9 gives 77.
     */
    fun reportProgress(done: Int, total: Int) {
        if (total > 0) {
            val percent = done * 100 / total
            val builder = extra as NotificationBuilder
            builder.progressMax = 100
            builder.progress = percent
            builder.progressIndeterminate = false
            val built: Notification = builder.build()
            val flags = if (Build.VERSION.SDK_INT >= 34) 2048 else 0
            val context = target as ResourceDownloadService
            // Re-posting with startForeground under id 3 replaces the earlier progress
            // notification that used the same id.
            ServiceCompat.startForeground(context, 3, built, flags)
            val progressIntent = Intent("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS")
                .putExtra("com.soltetix.messenger.EXTRA_RES", (data as String))
                .putExtra("com.soltetix.messenger.EXTRA_PROGRESS", percent)
            // A local broadcast keeps the progress inside this process; the resource key sent with
            // it comes from data.
            LocalBroadcastManager.getInstance(context).sendBroadcast(progressIntent)
        }
    }

    override fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) {
        // Only response code 0 is handled; any other result is ignored, and no callback runs.
        if (result.responseCode == 0) {
            val cb = MessengerCallback(24, this.extra as Prefs, data as PremiumResultCallback?)
            handlePurchases(target as Context, purchases, cb)
        }
    }

    override fun execute(): Any? {
        val transportContext = extra as TransportContext
        throw UnsupportedOperationException("datatransport's own scheduling step: it needs DefaultScheduler's private event store")
    }

    /**
     * Runs after consent information refreshes, and lets the messaging platform decide whether the
     * form needs to be shown; the listener receives the outcome.
     */
    override fun onConsentInfoUpdateSuccess() {
        val listener = ConsentFormListener(extra as ConsentManager, data as ConsentCallback)
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(target as BaseActivity, listener)
    }

    /**
     * Any failure of the translation task is reported by running a TranslateAction through
     * ActivityRunner.runOnUi with the activity in extra and the result callback in data.
     */
    override fun onFailure(it: Exception) {
        val activity = extra as ComponentActivity
        @Suppress("UNCHECKED_CAST")
        val onResult = data as (Any?) -> Any?
        val translator = target as Translator
        ActivityRunner.runOnUi(activity, TranslateAction(activity, translator, onResult, 3))
    }

    override fun onSuccess(it: Any?) {
        throw UnsupportedOperationException("Remote Config's rollouts step: library internals that its stand-in lacks") /* val container = it as ConfigContainer
        RolloutsStateSubscriptionsHandler.a(target as RolloutsStateSubscriptionsHandler, extra as Task<*>,
            data as RolloutsStateSubscriber, container) */
    }

    override fun then(task: Task<Any?>): Any? {
        return when (kind) {
            // Kind 5 passes the finished task to raceStep, together with the completion source,
            // the cancellation flag and the token source.
            5 -> {
                val cancelled = extra as AtomicBoolean
                val tokenSource = data as CancellationTokenSource
                raceStep(target as TaskCompletionSource<Any?>, cancelled, tokenSource, task)
            }
            6 -> throw UnsupportedOperationException("Remote Config's activation step: library internals that its stand-in lacks")
            else -> throw UnsupportedOperationException("Remote Config's realtime step: library internals that its stand-in lacks")
        }
    }
}
