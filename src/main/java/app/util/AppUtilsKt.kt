package app.util

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.view.View
import androidx.concurrent.futures.AbstractResolvableFuture
import androidx.concurrent.futures.DirectExecutor
import androidx.datastore.preferences.protobuf.i0_2
import com.bumptech.glide.c_2
import com.google.common.util.concurrent.ListenableFuture
import com.soltetix.messenger.App
import app.achievement.Achievement
import app.achievement.AchievementInfo
import app.actions.ActionHandler
import app.actions.ActionTask
import app.actions.ActivityActionListener
import app.actions.BaseActivity
import app.actions.ContextAction
import app.actions.DismissCallback
import app.billing.BillingTask
import app.broadcast.IntentResolveException
import app.builders.CollectionBuilder
import app.callbacks.ResultListener
import app.cancel.FutureCancelHandler
import app.checks.ObjectChecks
import app.colors.ColorResolver
import app.emoji.MetadataTable
import app.functions.Mapper
import app.futures.FutureListener
import app.http.config.RequestSettings
import app.http.host.ProxyHost
import app.http.params.HttpParamSource
import app.http.params.HttpParamStore
import app.math.ViewFinder
import app.media.AchievementCard
import app.media.MultiTypeHolder
import app.stats.CountStore
import app.streams.StreamSource
import app.subscribers.StreamSubscriber
import app.subscriptions.EmptySubscriptions
import app.subscriptions.ScalarValueSubscription
import app.time.TimeUnitHolder
import premium.ui.PremiumResultCallback
import java.io.IOException
import java.net.InetAddress
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.suspendCancellableCoroutine

fun arrayListOf(vararg elements: Any?): ArrayList<Any?> = if (elements.size == 0) ArrayList() else ArrayList(elements.asList())

/**
 * When the future is already done, its result is read without suspending. An ExecutionException is
 * unwrapped so the caller sees the original failure.
 */
suspend fun ListenableFuture<*>.awaitFuture(): Any? {
    try {
        if (isDone) {
            return AbstractResolvableFuture.getUninterruptibly(this)
        }
    } catch (e: ExecutionException) {
        throw e.cause!!
    }
    // The listener runs on the thread that completes the future. Cancelling the coroutine is
    // forwarded to the future through the cancellation handler.
    return suspendCancellableCoroutine { continuation ->
        addListener(FutureListener(this, continuation, 1), DirectExecutor.INSTANCE)
        continuation.invokeOnCancellation(FutureCancelHandler(this, 2))
    }
}

/**
 * The builder becomes read-only. An empty result is replaced by the shared EMPTY instance.
 */
fun CollectionBuilder.markDone(): CollectionBuilder {
    checkMutable()
    readOnly = true
    return if (size > 0) this else CollectionBuilder.EMPTY
}

fun checkDailyReminder(context: Context, enableCallback: PremiumResultCallback) {
    val prefs = App.getApp(context).prefs
    // No billing check is made while the premium expiry is later than 24 hours (86,400,000 ms)
    // ago.
    if (prefs.premiumExpires > System.currentTimeMillis() - 86400000L) {
        return
    }
    App.getApp(context).connectBilling(BillingTask(context, prefs, enableCallback, 3))
}


fun buildProgressNotification(context: Context, type: Achievement): AchievementCard? {
    val gamification = App.getApp(context).gamification
    val achievement = (gamification.achievements as LinkedHashMap<*, *>)[type] as AchievementInfo?
    if (achievement == null) {
        return null
    }
    val counters = gamification.counters as CountStore
    var currentProgress = counters.getCountForType(type)
    // For achievements from COWBOY to SUPERHERO, a stored maximum at or above the limit counts as
    // reached, even if the current count is lower.
    if (type >= Achievement.COWBOY && type <= Achievement.SUPERHERO &&
        (counters.value as SharedPreferences).getInt(
            "sentCountMax",
            0
        ) >= type.getLimit()
    ) {
        currentProgress = type.getLimit()
    }
    val unlocked = currentProgress >= type.getLimit()
    // An unlocked achievement shows exactly 1.0, so counts past the limit never overfill. A locked
    // one at 3 of 10 shows 0.3.
    val progress = if (unlocked) 1.0f else currentProgress.toFloat() / type.getLimit()
    val image = if (unlocked) achievement.imageResId else achievement.disableImageResId
    val statusText = if (unlocked) context.getString(2131820918) else context.getString(
        2131820919, *arrayOf<Any>(
            Integer.valueOf(currentProgress), Integer.valueOf(type.getLimit())
        )
    )
    val notification = AchievementCard(
        context,
        ColorResolver.getColor(context, type.ordinal % 15 + 2131034269),
        progress,
        image,
        unlocked,
        achievement.name,
        achievement.description,
        statusText
    )
    // Actions are offered only while the achievement is locked. Types outside the three groups get
    // no action.
    if (!unlocked) {
        if (EmojiDownloadState.contains(AchievementInfo.characterTypes, type)) {
            notification.setActionText(context.getString(2131820951))
            notification.setActionListener(ContextAction(context, 1))
        } else if (EmojiDownloadState.contains(AchievementInfo.friendTypes, type)) {
            notification.setActionText(context.getString(2131820958))
            notification.setActionListener(ContextAction(context, 2))
        } else if (EmojiDownloadState.contains(AchievementInfo.celebrityTypes, type)) {
            notification.setActionText(context.getString(2131820936))
            notification.setActionListener(ActionTask(context, type, currentProgress, 10))
        }
    }
    return notification
}


/**
 * This returns -1 for an empty list.
 */
fun lastIndex(list: List<*>): Int = list.size - 1

fun buildRequestSettings(params: HttpParamSource): RequestSettings {
    val store = params as HttpParamStore
    val socketTimeout = store.getInt(-1, "http.socket.timeout")
    val staleCheck = store.getBoolean("http.connection.stalecheck", false)
    val connectTimeout = store.getInt(-1, "http.connection.timeout")
    val expectContinue = store.getBoolean("http.protocol.expect-continue", false)
    val authentication = store.getBoolean("http.protocol.handle-authentication", true)
    val circularRedirects = store.getBoolean("http.protocol.allow-circular-redirects", false)
    val managerTimeout = store.getParam("http.conn-manager.timeout")
    // The manager timeout is stored as a Long and narrowed to Int. It is -1 when absent, matching
    // the other timeout defaults.
    val connectionRequestTimeout = (if (managerTimeout != null) (managerTimeout as Long) else -1L).toInt()
    val maxRedirects = store.getInt(50, "http.protocol.max-redirects")
    val redirects = store.getBoolean("http.protocol.handle-redirects", true)
    // The store holds a reject flag, so it is negated to mean relative redirects are allowed.
    val relativeRedirects = !store.getBoolean("http.protocol.reject-relative-redirect", false)
    val proxy = store.getParam("http.route.default-proxy") as ProxyHost?
    val localAddress = store.getParam("http.route.local-address") as InetAddress?
    val targetSchemes = store.getParam("http.auth.target-scheme-pref") as Collection<*>?
    val proxySchemes = store.getParam("http.auth.proxy-scheme-pref") as Collection<*>?
    val cookiePolicy = store.getParam("http.protocol.cookie-policy") as String?
    return RequestSettings(
        expectContinue,
        proxy,
        localAddress,
        staleCheck,
        cookiePolicy,
        redirects,
        relativeRedirects,
        circularRedirects,
        maxRedirects,
        authentication,
        targetSchemes,
        proxySchemes,
        connectionRequestTimeout,
        connectTimeout,
        socketTimeout
    )
}

/**
 * Null, empty and whitespace-only sequences all count as blank.
 */
fun CharSequence?.isBlank(): Boolean {
    if (this == null) {
        return true
    }
    for (i in 0 until length) {
        if (!Character.isWhitespace(this[i])) {
            return false
        }
    }
    return true
}

fun singletonListOf(element: Any?): List<Any?> = Collections.singletonList(element)

fun toList(vararg elements: Any?): List<*> =
    if (elements.size > 0) EmojiDownloadState.asList(elements) else EmptyItems.INSTANCE

fun mutableListOf(vararg elements: Any?): ArrayList<Any?> {
    return if (elements.isEmpty()) ArrayList() else ArrayList(elements.asList())
}

fun handleActivityResult(activity: BaseActivity, requestCode: Int, resultCode: Int): Boolean {
    // Only request 10 with result -1 (RESULT_OK) is handled. False lets the caller process other
    // results.
    if (requestCode != 10 || resultCode != -1) {
        return false
    }
    val dialog = MultiTypeHolder(
        activity,
        2131165849,
        activity.getString(2131821402),
        activity.getString(2131821232)
    )
    dialog.addButton(
        activity.getString(2131821253),
        0,
        null
    )
    dialog.emphasize()
    dialog.show()
    if (App.getApp(activity).prefs.isSoundEnabled) {
        MediaPlayer.create(activity, 2131755021).start()
    }
    return true
}

fun pulseView(view: View, progressScale: Float, duration: Long, repeatCount: Int): ObjectAnimator {
    // Scale is reset first so a pulse always starts from normal size, even if an earlier animation
    // stopped midway.
    view.scaleX = 1f
    view.scaleY = 1f
    val animator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        PropertyValuesHolder.ofFloat("scaleX", progressScale),
        PropertyValuesHolder.ofFloat("scaleY", progressScale)
    )
    animator.duration = duration
    // REVERSE makes each repeat scale back toward 1, so the view pulses instead of jumping.
    animator.repeatMode = ObjectAnimator.REVERSE
    animator.repeatCount = repeatCount
    animator.start()
    return animator
}

@Throws(IOException::class)
fun readMetadata(byteBuffer: MappedByteBuffer): MetadataTable {
    // A duplicate shares the bytes but has its own position and byte order, so the caller's buffer
    // is left untouched.
    val byteBufferDuplicate = byteBuffer.duplicate()
    byteBufferDuplicate.order(ByteOrder.BIG_ENDIAN)
    (byteBufferDuplicate as Buffer).position(byteBufferDuplicate.position() + 4)
    // The count is read as unsigned 16 bits. More than 100 tables is treated as unreadable data.
    val tableCount = byteBufferDuplicate.short.toInt() and 0xffff
    if (tableCount > 100) {
        throw IOException("Cannot read metadata.")
    }
    (byteBufferDuplicate as Buffer).position(byteBufferDuplicate.position() + 6)

    var metadataOffset = -1L
    // Each table record is 16 bytes: a tag, four skipped bytes, an unsigned offset, and four more
    // skipped bytes.
    for (tableIndex in 0 until tableCount) {
        val tag = byteBufferDuplicate.int
        (byteBufferDuplicate as Buffer).position(byteBufferDuplicate.position() + 4)
        val offset = byteBufferDuplicate.int.toLong() and 0xffffffffL
        (byteBufferDuplicate as Buffer).position(byteBufferDuplicate.position() + 4)
        // "meta" table
        if (1835365473 == tag) {
            metadataOffset = offset
            break
        }
    }
    if (metadataOffset != -1L) {
        (byteBufferDuplicate as Buffer).position(
            byteBufferDuplicate.position() + (metadataOffset - byteBufferDuplicate.position()).toInt()
        )
        (byteBufferDuplicate as Buffer).position(byteBufferDuplicate.position() + 12)
        // This is an unsigned 32-bit count of 12-byte entries. Each entry holds a tag, an offset
        // relative to metadataOffset, and an ignored int.
        val resourceCount = byteBufferDuplicate.int.toLong() and 0xffffffffL
        for (resourceIndex in 0 until resourceCount) {
            val resourceTag = byteBufferDuplicate.int
            val resourceOffset = 0xffffffffL and byteBufferDuplicate.int.toLong()
            byteBufferDuplicate.int
            // "Emji" or "emji" entry
            if (1164798569 == resourceTag || 1701669481 == resourceTag) {
                (byteBufferDuplicate as Buffer).position((resourceOffset + metadataOffset).toInt())
                val table = MetadataTable()
                // The entry's contents are little-endian. The table keeps this same duplicate, so
                // its later reads use this order.
                byteBufferDuplicate.order(ByteOrder.LITTLE_ENDIAN)
                val rootOffset = byteBufferDuplicate.getInt(byteBufferDuplicate.position())
                val tablePosition = byteBufferDuplicate.position() + rootOffset
                table.byteBuffer = byteBufferDuplicate
                table.metadataPosition = tablePosition
                table.stringLengthPosition = tablePosition - byteBufferDuplicate.getInt(tablePosition)
                table.stringLengthBytes = (table.byteBuffer as ByteBuffer).getShort(table.stringLengthPosition).toInt()
                return table
            }
        }
    }
    // This is reached when the table or the entry is absent, or when no entry matches.
    throw IOException("Cannot read metadata.")
}

@Throws(IntentResolveException::class)
fun broadcastToReceivers(context: Context, intent: Intent) {
    val queryBroadcastReceivers =
        context.packageManager.queryBroadcastReceivers(intent, 0) ?: Collections.emptyList()
    // No receiver at all is treated as an error rather than a silent no-op.
    if (queryBroadcastReceivers.size == 0) {
        throw IntentResolveException("unable to resolve intent: $intent")
    }
    for (resolveInfo in queryBroadcastReceivers) {
        // Each receiver gets its own copy, so setting the package never changes the caller's
        // intent or the other copies. Null entries are skipped.
        val targetedIntent = Intent(intent)
        if (resolveInfo != null) {
            targetedIntent.setPackage(resolveInfo.resolvePackageName)
            context.sendBroadcast(targetedIntent)
        }
    }
}

fun showPermissionDialog(activity: BaseActivity) {
    val prefs = App.getApp(activity).prefs
    // Premium users never see the dialog, and neither does anyone when the resource flag is off.
    if (prefs.isPremium || !c_2.b.resources.getBoolean(2130968595)) {
        return
    }
    val dialog = MultiTypeHolder(
        activity,
        2131165450,
        activity.getString(2131821240),
        activity.getString(2131821239)
    )
    dialog.setOnCloseListener(null)
    dialog.addButton(activity.getString(2131821238), 0, ActivityActionListener(activity, 13))
    if (c_2.b.resources.getBoolean(2130968591)) {
        // Closing is disabled only when both resource flags are true.
        if (c_2.b.resources.getBoolean(2130968614)) {
            dialog.disableClosing()
        }
    }
    dialog.show()
}



fun throwIndexOverflow(): Nothing {
    throw ArithmeticException("Index overflow has happened.")
}




fun durationOfInt(value: Int, unit: TimeUnitHolder): Long {
    // Units ordered at or below SECONDS take the nanosecond form directly. With these units, an
    // Int converts to at most about 2.1e18 ns, which fits below 2^62.
    return if (unit <= TimeUnitHolder.SECONDS) ChatHost.convertDuration(value.toLong(), unit, TimeUnitHolder.NANOSECONDS) shl 1
    else durationOfLong(value.toLong(), unit)
}

// In range the value is kept in nanoseconds; otherwise in milliseconds with the low bit set.
fun durationOfLong(value: Long, unit: TimeUnitHolder): Long {
    // The bound is the largest nanosecond count that stays within ±(2^62 - 1), in the caller's
    // unit. Larger values fall back to milliseconds, clamped to ±(2^62 - 1) so the left shift
    // cannot overflow. For example, 1 second becomes 1_000_000_000 ns, which is stored as
    // 2_000_000_000.
    val maxNsInUnit = ChatHost.convertDuration(4611686018426999999L, TimeUnitHolder.NANOSECONDS, unit)
    return if (value !in -maxNsInUnit..maxNsInUnit) (ViewFinder.clamp(TimeUnitHolder.MILLISECONDS.timeUnit.convert(value, unit.timeUnit), -4611686018427387903L, 4611686018427387903L) shl 1) + 1L
    else ChatHost.convertDuration(value, unit, TimeUnitHolder.NANOSECONDS) shl 1
}

/**
 * This returns true whenever the publisher was Callable, including when it errors or yields null.
 * It returns false only when the caller must subscribe normally.
 */
fun tryScalarSubscribe(publisher: StreamSource, subscriber: StreamSubscriber, mapper: Mapper): Boolean {
    if (publisher is Callable<*>) {
        val value: Any?
        try {
            value = (publisher as Callable<*>).call()
        } catch (throwable: Throwable) {
            i0_2.o(throwable)
            EmptySubscriptions.error(throwable, subscriber)
            return true
        }
        // A null value from a Callable source means empty, so the subscriber completes without any
        // item.
        if (value == null) {
            EmptySubscriptions.complete(subscriber)
            return true
        }
        val mappedPublisher: StreamSource
        try {
            val mapped = mapper.apply(value)
            ObjectChecks.requireNonNull(mapped, "The mapper returned a null Publisher")
            mappedPublisher = mapped as StreamSource
        } catch (throwable: Throwable) {
            i0_2.o(throwable)
            EmptySubscriptions.error(throwable, subscriber)
            return true
        }
        // When the mapped source is Callable too, its value is delivered through a scalar
        // subscription instead of a full subscribe.
        if (mappedPublisher is Callable<*>) {
            val mappedValue: Any?
            try {
                mappedValue = (mappedPublisher as Callable<*>).call()
            } catch (throwable: Throwable) {
                i0_2.o(throwable)
                EmptySubscriptions.error(throwable, subscriber)
                return true
            }
            if (mappedValue == null) {
                EmptySubscriptions.complete(subscriber)
                return true
            }
            subscriber.onSubscribe(ScalarValueSubscription(mappedValue, subscriber))
            return true
        }
        mappedPublisher.subscribe(subscriber)
        return true
    }
    return false
}

fun handlePurchases(context: Context, purchases: List<*>, enableCallback: ResultListener) {
    App.getApp(context)
    App.runInBackground(
        DismissCallback(context, purchases),
        ActionHandler(enableCallback, 14)
    )
}
