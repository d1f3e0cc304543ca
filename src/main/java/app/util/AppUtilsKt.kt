/*
 * Top-level helpers for an Android messenger app: list builders, a null-tolerant blank check, a
 * pulse animation, and durations packed into one Long. The other helpers get the App through
 * AppUtils.getApp and use its prefs, billing connection or gamification counters to start a
 * billing task, build an achievement card with an optional action, or show MultiTypeHolder
 * dialogs. A packed duration is shifted left by one, and its low bit marks nanoseconds (0) or
 * milliseconds (1).
 */
package app.util

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.view.View
import androidx.core.content.ContextCompat
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import app.achievement.Achievement
import app.achievement.Achievement2
import app.actions.ActionHandler
import app.actions.ActionTask
import app.actions.ActivityActionListener
import app.actions.BaseActivity
import app.actions.ContextAction
import app.actions.DismissCallback
import app.billing.BillingTask
import app.media.AchievementCard
import app.media.MultiTypeHolder
import premium.ui.PremiumResultCallback
import java.util.Collections
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

/**
 * Copies the varargs into a new ArrayList; no arguments give an empty list.
 */
fun arrayListOf(vararg elements: Any?): ArrayList<Any?> = if (elements.size == 0) ArrayList() else ArrayList(elements.asList())

fun checkDailyReminder(context: Context, enableCallback: PremiumResultCallback?) {
    val prefs = AppUtils.getApp(context).prefs
    // Returns while premium expired less than a day (86400000 ms) ago or has not expired, so
    // billing connects only once premium lapsed over a day before.
    if (prefs.premiumExpires > System.currentTimeMillis() - 86400000L) {
        return
    }
    AppUtils.getApp(context).connectBilling(BillingTask(context, prefs, enableCallback, 3))
}


fun buildProgressNotification(context: Context, type: Achievement): AchievementCard? {
    val gamification = AppUtils.getApp(context).gamification
    // A type with no entry in the achievements map yields no card.
    val achievement = (gamification.achievements as LinkedHashMap<*, *>)[type] as Achievement2?
    if (achievement == null) {
        return null
    }
    val counters = gamification.tagged!!
    var currentProgress = counters.getCountForType(type)
    // For types between COWBOY and SUPERHERO in enum order, a stored sentCountMax at or above the
    // limit counts as reaching the limit, even if the live counter is lower.
    if (type >= Achievement.COWBOY && type <= Achievement.SUPERHERO &&
        (counters.value as SharedPreferences).getInt(
            "sentCountMax",
            0
        ) >= type.limit
    ) {
        currentProgress = type.limit
    }
    val unlocked = currentProgress >= type.limit
    // Example: 3 of limit 10 gives 0.3f; once unlocked it is fixed at 1.0f, so counts above the
    // limit never exceed one.
    val progress = if (unlocked) 1.0f else currentProgress.toFloat() / type.limit
    val image = if (unlocked) achievement.imageResId else achievement.disableImageResId
    val statusText = if (unlocked) context.getString(R.string.achievement_unlocked) else context.getString(
        R.string.achievement_progress, *arrayOf<Any>(
            Integer.valueOf(currentProgress), Integer.valueOf(type.limit)
        )
    )
    // The color id is offset from imageLineColor0 by ordinal % 15, so ordinal 17 uses the id two
    // past it.
    val notification = AchievementCard(
        context,
        ContextCompat.getColor(context, type.ordinal % 15 + R.color.imageLineColor0),
        progress,
        image,
        unlocked,
        achievement.name,
        achievement.description,
        statusText
    )
    // Only locked achievements get an action; the sets are checked in order, and a type in none of
    // them gets no action.
    if (!unlocked) {
        if (type in Achievement2.characterTypes) {
            notification.setActionText(context.getString(R.string.achievement_action_character))
            notification.setActionListener(ContextAction(context, 1))
        } else if (type in Achievement2.friendTypes) {
            notification.setActionText(context.getString(R.string.achievement_action_friend))
            notification.setActionListener(ContextAction(context, 2))
        } else if (type in Achievement2.celebrityTypes) {
            notification.setActionText(context.getString(R.string.achievement_action_celebrity))
            notification.setActionListener(ActionTask(context, type, currentProgress, 10))
        }
    }
    return notification
}


/**
 * An empty list gives -1.
 */
fun lastIndex(list: List<*>): Int = list.size - 1

/**
 * Null, empty and whitespace-only text all count as blank; each char is tested with
 * Character.isWhitespace.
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

/**
 * asList wraps the vararg array as a fixed-size list rather than copying it.
 */
fun toList(vararg elements: Any?): List<*> =
    if (elements.size > 0) elements.asList() else emptyList<Any?>()

fun mutableListOf(vararg elements: Any?): ArrayList<Any?> {
    return if (elements.isEmpty()) ArrayList() else ArrayList(elements.asList())
}

fun handleActivityResult(activity: BaseActivity, requestCode: Int, resultCode: Int): Boolean {
    // Handles only request code 10 with result -1 (RESULT_OK); false lets the caller handle other
    // results.
    if (requestCode != 10 || resultCode != -1) {
        return false
    }
    val dialog = MultiTypeHolder(
        activity,
        R.drawable.ic_dialog_reward,
        activity.getString(R.string.reward_dialog_title),
        activity.getString(R.string.reward_dialog_message)
    )
    dialog.addButton(
        activity.getString(R.string.reward_dialog_button),
        0,
        null
    )
    dialog.emphasize()
    dialog.show()
    if (AppUtils.getApp(activity).prefs.isInappSounds) {
        val player = MediaPlayer.create(activity, R.raw.take_idata)
        // Releases the player when playback ends, since nothing else keeps a reference to it.
        player.setOnCompletionListener { mp -> mp.release() }
        player.start()
    }
    return true
}

fun pulseView(view: View, progressScale: Float, duration: Long, repeatCount: Int): ObjectAnimator {
    // Resetting scale first makes each pulse start from normal size; with REVERSE and repeatCount
    // 1 the view grows then shrinks, taking twice the duration.
    view.scaleX = 1f
    view.scaleY = 1f
    val animator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        PropertyValuesHolder.ofFloat("scaleX", progressScale),
        PropertyValuesHolder.ofFloat("scaleY", progressScale)
    )
    animator.duration = duration
    animator.repeatMode = ObjectAnimator.REVERSE
    animator.repeatCount = repeatCount
    animator.start()
    return animator
}

fun showPermissionDialog(activity: BaseActivity) {
    val prefs = AppUtils.getApp(activity).prefs
    // Premium users, or builds whose show_permission_dialog flag is false, never see the dialog.
    if (prefs.isPremium || !ContextUtils.appContext.resources.getBoolean(R.bool.show_permission_dialog)) {
        return
    }
    val dialog = MultiTypeHolder(
        activity,
        R.drawable.ic_dialog_permissions,
        activity.getString(R.string.permission_promo_title),
        activity.getString(R.string.permission_promo_message)
    )
    dialog.setupCloseButton(null)
    dialog.addButton(activity.getString(R.string.permission_promo_button), 0, ActivityActionListener(activity, 13))
    // Closing is disabled only when both the forced and no_close flags are true.
    if (ContextUtils.appContext.resources.getBoolean(R.bool.permission_dialog_forced)) {
        if (ContextUtils.appContext.resources.getBoolean(R.bool.permission_dialog_no_close)) {
            dialog.disableClosing()
        }
    }
    dialog.show()
}



fun throwIndexOverflow(): Nothing {
    throw ArithmeticException("Index overflow has happened.")
}




/**
 * An Int in seconds or smaller always fits in nanoseconds, so it is converted directly; e.g. 3
 * SECONDS gives 3000000000 ns shl 1 = 6000000000 with low bit 0.
 */
fun durationOfInt(value: Int, unit: DurationUnit): Long {
    return if (unit <= DurationUnit.SECONDS) ContextUtils.convertDuration(value.toLong(), unit, DurationUnit.NANOSECONDS) shl 1
    else durationOfLong(value.toLong(), unit)
}

// In range the value is kept in nanoseconds; otherwise in milliseconds with the low bit set.
fun durationOfLong(value: Long, unit: DurationUnit): Long {
    // maxNsInUnit is the nanosecond bound expressed in the given unit; e.g. 2 MINUTES is in range
    // and gives 120000000000 ns shl 1 = 240000000000.
    val maxNsInUnit = ContextUtils.convertDuration(4611686018426999999L, DurationUnit.NANOSECONDS, unit)
    return if (value !in -maxNsInUnit..maxNsInUnit) (DurationUnit.MILLISECONDS.toTimeUnit().convert(value, unit.toTimeUnit()).coerceIn(-4611686018427387903L, 4611686018427387903L) shl 1) + 1L
    else ContextUtils.convertDuration(value, unit, DurationUnit.NANOSECONDS) shl 1
}

/**
 * Passes the purchases to DismissCallback, run through App.runInBackground with the callback
 * wrapped in an ActionHandler tagged 14.
 */
fun handlePurchases(context: Context, purchases: List<*>, enableCallback: (Any?) -> Any?) {
    AppUtils.getApp(context)
    App.runInBackground(
        DismissCallback(context, purchases),
        ActionHandler(enableCallback, 14)
    )
}
