package app.wifidirect

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.alarm.AlarmHelper
import app.backup.BackupProgressCallback
import app.chat.ChatHost
import app.chat.MessageAdapter
import app.chat.ui.MessageViewHolder
import app.chat.input.InputBinding
import app.db.message.Message2 as Message
import com.facebook.appevents.iap.InAppPurchaseAutoLogger
import com.facebook.appevents.iap.InAppPurchaseUtils
import com.facebook.bolts.CancellationToken
import com.facebook.bolts.Task
import com.facebook.bolts.TaskCompletionSource
import com.facebook.imagepipeline.producers.Consumer
import com.facebook.imagepipeline.producers.DelayProducer
import com.facebook.imagepipeline.producers.ProducerContext
import com.facebook.login.CustomTabLoginMethodHandler
import com.facebook.login.LoginClient
import com.facebook.login.NativeAppLoginMethodHandler
import com.google.android.gms.common.util.BiConsumer
import com.google.android.gms.maps.model.LatLng
import com.google.api.services.drive.model.File
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatInputFragment
import com.soltetix.messenger.chat.LocationActivity
import com.soltetix.messenger.premium.PremiumActivity
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.drinkless.tdlib.TdApi

// Runs one of several deferred actions, selected by taskType.
class ActionRunnable(
    val subject: Any?,
    val taskType: Int,
    val payload: Any?,
    val value: Any?
) : Runnable {

    /**
     * Type 1: payload is the timestamp string and value is the file.
     */
    constructor(callback: BackupProgressCallback, file: File, timestamp: String) : this(callback, 1, timestamp, file)

    /**
     * Type 11: subject is the cancel flag, payload the completer, value the block.
     */
    constructor(
        cancelled: AtomicBoolean,
        completer: androidx.concurrent.futures.CallbackToFutureAdapter.Completer<Any?>,
        block: () -> Any?
    ) : this(cancelled, 11, completer, block)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Each branch casts subject, payload and value to the types that taskType expects; a
        // mismatched combination throws ClassCastException.
        when (taskType) {
            0 -> {
                val iterator = (subject as StateNotifier).iterator()
                while (iterator.hasNext()) {
                    val listener = iterator.next() as AirMsgListener
                    val token = payload as String
                    val name = value as String
                    val manager = listener.app
                    // A peer is added only while searching and only if its token is new;
                    // duplicates are dropped. The broadcast repeats the current status so
                    // listeners reread the peer list.
                    if (manager.status == 1 && manager.peers.none { peer -> peer.token == token }) {
                        manager.peers.add(AirMsgPeer(token, name))
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(manager.app).sendBroadcast(
                            Intent("com.soltetix.messenger.airmsg.ACTION_STATUS_CHANGED")
                                .putExtra("com.soltetix.messenger.airmsg.EXTRA_STATUS", manager.status)
                        )
                    }
                }
            }
            1 -> {
                val date = App.timestampFormat.parse(payload as String)
                (subject as BackupProgressCallback).invoke(value as File, date)
            }
            2 -> {
                // First phase maps into 0–25 with integer division. Example: element 400 of size
                // 1600 gives 400*25/1600 = 6.
                val size = (value as File).getSize()
                (subject as BackupProgressCallback).invoke(
                    ((payload as Ref.IntRef).element * 25 / size).toInt(),
                    null
                )
            }
            // Second phase maps into 25–100. Example: 3 of 4 gives 3*75/4 = 56, plus 25 = 81.
            3 -> (subject as BackupProgressCallback).invoke(
                ((payload as Ref.IntRef).element * 75 / (value as Ref.IntRef).element) + 25,
                null
            )
            4 -> (subject as ChatHost).sendAttachment(null, payload as String?, (value as ByteArrayOutputStream).toByteArray())
            5 -> {
                (subject as ChatInputFragment).apply {
                    val host = activity as? ChatHost
                    if (host != null) {
                        // The loader is only started while the input field is empty, so typed text
                        // is not overwritten.
                        if (getInputText().isEmpty()) {
                            val bundle = Bundle()
                            bundle.putString("number", host.query)
                            androidx.loader.app.LoaderManager.getInstance(this).initLoader(1, bundle, this)
                        }
                        if (host is ChatActivity) {
                            val prefs = AppUtils.getApp((payload as View).context).prefs
                            // Attach visibility follows the blocked flag for this conversation.
                            setAttachVisible(prefs.isChatBlocked(host.query))

                            (value as InputBinding).attachButton.setOnClickListener(
                                ChatContainer(
                                    prefs,
                                    1,
                                    host,
                                    this
                                )
                            )
                        }
                    }
                }
            }
            6 -> (subject as LocationActivity).showLocation(payload as LatLng, value as List<*>)
            7 -> (subject as MessageAdapter).bind(payload as MessageViewHolder, value as Message)
            8 -> {
                val activity = subject as PremiumActivity
                val price = payload as String?
                activity.binding.getTrialButton().text = activity.getString(R.string.premium_buy_for) + " " + price
                activity.binding.getTrialButton().tag = value
                activity.binding.getTrialDescView().text = activity.getString(R.string.premium_price_monthly, price)
                activity.binding.getTrialTermsView().text = activity.getString(R.string.premium_price_yearly, price)
                activity.binding.getTrialTerms2View().text = activity.getString(R.string.premium_price_lifetime, price)
                activity.binding.getTrialDescView().visibility = View.VISIBLE
                activity.binding.getTrialTermsView().visibility = View.VISIBLE
                activity.binding.getTrialTerms2View().visibility = View.VISIBLE
            }
            9 -> {
                val helper = subject as AlarmHelper
                val alarmManager = helper.context.getSystemService("alarm") as AlarmManager
                // The pending alarm is cancelled before the intent is broadcast now, so it is not
                // delivered a second time later by the alarm.
                alarmManager.cancel(payload as PendingIntent)
                helper.context.sendBroadcast(value as Intent)
            }
            10, 11 -> {
                val completer = payload as androidx.concurrent.futures.CallbackToFutureAdapter.Completer<Any?>
                val block = value as () -> Any?
                if (!(subject as AtomicBoolean).get()) {
                    try {
                        completer.set(block.invoke())
                    } catch (e: Throwable) {
                        completer.setException(e)
                    }
                }
            }
            12 -> (subject as (TdApi.Object?, Uri?) -> Any?).invoke(payload as TdApi.Object?, value as Uri?)
            // Kinds 13 to 21 and the rest are the libraries' own steps (WorkManager's Processor, EmojiCompat's font loader, Facebook, Crashlytics, Remote Config); they need library internals and are left out.
            else -> throw UnsupportedOperationException("library internals") /*
                val processor = subject as T0.d_2
                val future = payload as androidx.concurrent.futures.o_2
                val worker = value as T0.G_2
                var reschedule = true
                try {
                    // Reschedule stays true when waiting on the future is interrupted or the
                    // future failed.
                    reschedule = future.b.get() as Boolean
                } catch (e: InterruptedException) {
                    // keep the default
                } catch (e: ExecutionException) {
                    // keep the default
                }
                synchronized(processor.k) {
                    val id = com.bumptech.glide.d_2.h(worker.a)
                    val workSpecId = id.a
                    // Identity check: the entry is removed only if it still belongs to this
                    // worker, so a newer worker for the same id is kept.
                    if (processor.c(workSpecId) === worker) {
                        processor.b(workSpecId)
                    }
                    androidx.work.Logger.get().debug(
                        T0.d_2.l,
                        T0.d_2::class.java.simpleName + " " + workSpecId + " executed; reschedule = " + reschedule
                    )
                    // Listeners are notified while still holding the lock.
                    for (listener in processor.j) {
                        (listener as T0.b_2).c(id, reschedule)
                    }
                }
            }
            14 -> ((subject as b1.e_2).b as T0.d_2).h(payload as T0.j_2, value as C1.f_2?)
            15 -> {
                val loader = subject as G1.f_2
                val callback = payload as android.support.v4.media.session.a_2
                val executor = value as ThreadPoolExecutor
                try {
                    // A missing provider throws into the catch below, which reports the error to
                    // the callback and shuts the executor down.
                    val provider = a.a_2.g(loader.b)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val impl = provider.a as androidx.emoji2.text.o_2
                    synchronized(impl.d) {
                        // The executor is assigned under impl.d, the same lock that guards the
                        // field.
                        impl.g = executor
                    }
                    provider.a.b(androidx.emoji2.text.j_2(callback, executor))
                } catch (e: Throwable) {
                    callback.h(e)
                    executor.shutdown()
                }
            }
            16 -> InAppPurchaseAutoLogger.a(
                subject as kotlin.jvm.internal.u_2,
                payload as InAppPurchaseUtils.BillingClientVersion,
                value as Context
            )
            17 -> Task.Companion.a(
                subject as CancellationToken?,
                payload as TaskCompletionSource<Any?>,
                value as Callable<Any?>
            )
            18 -> DelayProducer.a(subject as DelayProducer, payload as Consumer<Any?>, value as ProducerContext)
            19 -> CustomTabLoginMethodHandler.a(
                subject as CustomTabLoginMethodHandler,
                payload as LoginClient.Request,
                value as Bundle?
            )
            20 -> NativeAppLoginMethodHandler.a(
                subject as NativeAppLoginMethodHandler,
                payload as LoginClient.Request,
                value as Bundle?
            )
            21 -> CrashlyticsCore.i(subject as CrashlyticsCore, payload as Throwable, value as Map<String, String>?)
            else -> ConfigGetParameterHandler.a(
                subject as BiConsumer<String, ConfigContainer>,
                payload as String,
                value as ConfigContainer?
            ) */
        }
    }
}
