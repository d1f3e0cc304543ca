/*
 * Runs one of three app actions chosen by mode, using context as the App, a MainActivity or a
 * PremiumActivity and index as a flag, a resource id or a video count. Mode 0 is the background
 * half of app start: it builds caches, may add a sticker store fragment, schedules local
 * notifications, initialises optional services, then clears app.backgroundLoading and broadcasts
 * that loading finished. Mode 1 opens RecipientInputActivity to share a bundled sticker as a gift.
 * Mode 2 counts a watched rewarded video and, once enough are watched, grants seven days of
 * premium. The work in mode 0 is timed between startupTimer begin and end under the "Background"
 * label.
 */
package app.actions

import android.content.ContextWrapper
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Data
import app.contacts.RecipientCache
import app.emoji.picker.AppComponent
import app.media.MultiTypeHolder
import app.media2.MediaUtils
import app.util.ContextUtils
import app.util.checkDailyReminder
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.LocalNotificationWorker
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.RecipientInputActivity
import com.soltetix.messenger.main.MainActivity
import com.soltetix.messenger.premium.PremiumActivity
import com.soltetix.messenger.sticker.StickerStoreFragment
import java.util.Calendar

// mode 0: background part of the app start, mode 1: send the daily gift sticker, mode 2: rewarded video watched
class StartupTask(private val context: ContextWrapper, private val index: Int, private val mode: Int) : () -> Unit {

    /**
     * Shortcut for mode 2, where index carries the number of rewarded videos watched before this
     * one.
     */
    constructor(index: Int, activity: PremiumActivity) : this(activity, index, 2)

    override fun invoke() {
        when (this.mode) {
            0 -> {
                AppUtils.logDebug("App.onCreate", "${System.currentTimeMillis()} Starting bg")
                val app = this.context as App
                val timer = app.startupTimer
                timer.begin("Background", false)
                val prefs = app.prefs
                app.conversationContactCache = RecipientCache(app, prefs)
                // When sticker sets load, a StickerStoreFragment in "buttons" mode is inserted at
                // position 2, so mainActivityFragments must already hold at least two entries.
                if (app.stickerManager.loadStickerSets()) {
                    val fragments = app.mainActivityFragments
                    val fragment: Fragment = StickerStoreFragment()
                    val args = Bundle()
                    args.putString("StickerBrowseFragment.EXTRA_MODE", "buttons")
                    fragment.setArguments(args)
                    fragments.add(2, fragment)
                }

                // Only when index is 0 are the hourly gift notification and the daily sticker
                // notification scheduled.
                if (this.index == 0) {
                    val scheduler = AppUtils.getApp(app)
                    // 3600000 ms is one hour from now.
                    val time = System.currentTimeMillis() + 3600000L
                    val values = LinkedHashMap<String, Any>()
                    values["id"] = 11
                    values["title"] = app.getString(R.string.app_name)
                    values["text"] = "\ud83d\udc8e " + app.getString(R.string.notification_gift_text) + " \ud83c\udf81"
                    val data = Data.Builder().putAll(values).build()
                    scheduler.enqueueWork(time, LocalNotificationWorker::class.java, "LNW11", data)
                    val giftApp = AppUtils.getApp(app)
                    if (giftApp.stickerManager.loadStickerSets()) {
                        val stickerManager = giftApp.stickerManager
                        val giftSet = stickerManager.dailyGiftSet
                        // lastStickerIndex defaults to -1, so with five stickers indexes -1 to 3
                        // still schedule and 4 does not.
                        if (giftSet != null && stickerManager.prefs.getInt("lastStickerIndex", -1) < giftSet.stickers.size - 1) {
                            // Next 9:00, tomorrow if it is already past
                            val calendar = Calendar.getInstance()
                            // Calendar field 11 is HOUR_OF_DAY and 12 is MINUTE, so this compares
                            // minutes since midnight with 540, which is 9:00; at 8:59 the sum is
                            // 539 and today is kept, at 9:00 it is 540 and DAY_OF_MONTH (5) moves
                            // forward.
                            val minutes = calendar.get(11) * 60
                            if (calendar.get(12) + minutes >= 540) {
                                calendar.add(5, 1)
                            }

                            // Fields 11, 12, 13 and 14 set hour, minute, second and millisecond,
                            // giving exactly 9:00:00.000.
                            calendar.set(11, 9)
                            calendar.set(12, 0)
                            calendar.set(13, 0)
                            calendar.set(14, 0)
                            val giftScheduler = AppUtils.getApp(app)
                            val giftTime = calendar.getTimeInMillis()
                            val giftValues = LinkedHashMap<String, Any>()
                            giftValues["id"] = 12
                            giftValues["title"] = app.getString(R.string.app_name)
                            giftValues["text"] = "\ud83c\udf81 " + app.getString(R.string.notification_daily_gift_text) + " \ud83d\ude01"
                            val giftData = Data.Builder().putAll(giftValues).build()
                            giftScheduler.enqueueWork(giftTime, LocalNotificationWorker::class.java, "LNW12", giftData)
                        }
                    }
                }

                // Zero means it was never scheduled; the stored time written below keeps later
                // starts from scheduling it again.
                if (app.prefs.prefs.getLong("freeMessagesNotificationScheduledFor", 0L) == 0L) {
                    // 10800000 ms is three hours from now.
                    val time = System.currentTimeMillis() + 10800000L
                    val scheduler = AppUtils.getApp(app)
                    val values = LinkedHashMap<String, Any>()
                    values["id"] = 13
                    values["title"] = app.getString(R.string.free_messages_title)
                    values["text"] = app.getString(R.string.free_messages_text)
                    values["background"] = R.drawable.bg_notification_free_messages
                    val data = Data.Builder().putAll(values).build()
                    scheduler.enqueueWork(time, LocalNotificationWorker::class.java, "LNW13", data)
                    AppUtils.getApp(app).prefs.prefs.edit().putLong("freeMessagesNotificationScheduledFor", time).apply()
                }

                app.emojiHelper = AppComponent(app)
                checkDailyReminder(app, null)
                // The Telegram client is initialised only when the preference turns it on.
                if (app.prefs.isTelegramOn) {
                    app.telegram.initialize()
                }

                MediaUtils.resendPending(app)
                timer.end("Background")
                // The flag is cleared before the broadcast so receivers reading backgroundLoading
                // see false.
                app.backgroundLoading = false
                LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.soltetix.messenger.ACTION_BACKGROUND_LOADING_FINISHED"))
                AppUtils.logDebug("App.onCreate", "${System.currentTimeMillis()} Finished bg")
            }

            1 -> {
                val activity = this.context as MainActivity
                AppUtils.logEvent(activity, App.AnalyticsEvent.DailyGiftSend)
                activity.startActivity(Intent(activity, RecipientInputActivity::class.java).setAction("android.intent.action.SEND").putExtra("android.intent.extra.STREAM", Uri.parse("android.resource://" + activity.getPackageName() + "/" + this.index)).putExtra("com.soltetix.messenger.chat.EXTRA_OPEN_KEYBOARD", 3).putExtra("com.soltetix.messenger.chat.EXTRA_STICKER_SET_ID", 0L))
            }
            else -> {
                val watched = this.index + 1
                val required = ContextUtils.appContext.getResources().getInteger(R.integer.reward_videos_count)
                val activity = this.context as PremiumActivity
                // With reward_videos_count 5, index 4 gives 5 and grants premium, while index 3
                // only increments the stored count.
                if (watched >= required) {
                    // Enough videos watched: grant a week of premium
                    val title = activity.getString(R.string.premium_reward_title)
                    val message = activity.getString(R.string.premium_reward_message)
                    val dialog = MultiTypeHolder(activity, R.drawable.ic_reward_premium, title, message)
                    dialog.setupButtonWithIcon(activity.getString(R.string.premium_reward_ok), 0, null)
                    dialog.showAlert(ActivityCallback(activity, 12))
                    MediaPlayer.create(activity, R.raw.take_idata).apply { setOnCompletionListener { it.release() } }.start()
                    // The stored count resets to zero so the next reward starts over.
                    activity.app.prefs.prefs.edit().putInt("premiumRewardedVideosWatched", 0).apply()
                    val calendar = Calendar.getInstance()
                    // An active premium is extended from its current expiry, e.g. three days left
                    // becomes ten; an expired or absent one counts from now.
                    if (activity.app.prefs.premiumExpires > System.currentTimeMillis()) {
                        calendar.setTimeInMillis(activity.app.prefs.premiumExpires)
                    }
                    // Field 5 is DAY_OF_MONTH, so this adds seven calendar days.
                    calendar.add(5, 7)
                    activity.app.prefs.premiumExpires = calendar.getTimeInMillis()
                    AppUtils.logEvent(activity, App.AnalyticsEvent.PremiumRewardedAchieved)
                } else {
                    val preferences = activity.app.prefs.prefs
                    preferences.edit().putInt("premiumRewardedVideosWatched", preferences.getInt("premiumRewardedVideosWatched", 0) + 1).apply()
                }
                // Called in both branches so the shown progress matches the stored count.
                activity.updateRewardProgress()
            }
        }
    }
}
