/*
 * Drives the app's start-up and lifecycle under Robolectric: the splash and main screens, the
 * reminder work scheduled at start, the persistent notification setting, the SMS-role onboarding,
 * the blurred chat list without permissions, and the lock shown on return to the foreground.
 * Background work runs on real threads, so settle pumps the main looper and sleeps in a loop until
 * a condition holds. idleFor advances the looper's clock to fire delayed tasks, and collect
 * records local broadcasts in arrival order.
 */
package com.soltetix.messenger

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.children
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import app.ui.BlurPromptLayout
import com.google.android.material.tabs.TabLayout
import com.google.firebase.FirebaseApp
import com.soltetix.messenger.db.SyncService
import com.soltetix.messenger.lock.CalculatorActivity
import com.soltetix.messenger.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The qualifiers fix the screen at 411 by 891 dp, so layouts resolve the same resources on every
 * run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /** Runs the main looper until [done] holds; start-up and WorkManager work on their own threads meanwhile. */
    private fun settle(done: () -> Boolean) {
        // At most 3000 rounds of idling plus a 10 ms sleep, about 30 seconds of sleeping, before
        // the wait fails.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("not settled")
    }

    /**
     * Registers a receiver for the given actions and returns the list it fills; local broadcasts
     * reach it only when the main looper runs, so callers idle before reading it.
     */
    private fun collect(vararg actions: String) = ArrayList<String>().also { seen ->
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { seen.add(intent.action!!) }
        }, IntentFilter().apply { actions.forEach(::addAction) })
    }

    /**
     * Start-up path: the manifest's launcher is the splash, which finishes without starting
     * another screen, and the main screen built directly still works.
     */
    @Test
    fun appStartsSplashStopsAtTheAllowListAndMainShowsItsTabs() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertFalse(FirebaseApp.getApps(app).isEmpty())

        // The launcher screen of the manifest; this package is not on the allow-list, so the start ends there.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)

        // Behind the check: the main screen with its six tabs, a tap on a tab turns the pager to it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<TabLayout>(R.id.tabsTop)
        assertEquals(6, tabs.tabCount)
        // Index 4 is the fifth of the six tabs; the click goes through the tab's view as a user
        // tap would.
        tabs.getTabAt(4)!!.view.performClick()
        assertEquals(4, main.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    /**
     * Waits for background start-up, then advances the clock three hours so the scheduled reminder
     * work runs and posts its notifications.
     */
    @Test
    fun startUpFinishesInTheBackgroundAndWorkManagerRunsTheRemindersItScheduled() {
        settle { !app.backgroundLoading }
        val work = WorkManager.getInstance(app)
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosByTag("LNW13").get().single().state)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNull(notifications.getNotification(null, 15))

        // Three hours on, the free-messages reminder (id 13, posted as 15) and the premium one (11, posted as 13) show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3))
        // idleFor moves the clock, but the worker runs on its own thread, so the notifications are
        // awaited with settle.
        settle { notifications.getNotification(null, 15) != null && notifications.getNotification(null, 13) != null }
        assertEquals(app.getString(R.string.free_messages_title), notifications.getNotification(null, 15).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("reminder", notifications.getNotification(null, 13).channelId)
        // Waiting until nothing is RUNNING keeps a worker from outliving the test.
        settle { work.getWorkInfosByTag("LNW13").get().single().state == WorkInfo.State.SUCCEEDED &&
            work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty() }
    }

    /**
     * Turning the setting on posts an ongoing notification with id 30 on the persistent channel;
     * turning it off removes it again.
     */
    @Test
    fun persistentNotificationFollowsItsSetting() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        app.prefs.prefs.edit().putBoolean("persistentNotification", true).apply()
        app.updatePersistentNotification()
        val shown = notifications.getNotification(null, 30)
        assertEquals("persistent", shown.channelId)
        // Masking flags with FLAG_ONGOING_EVENT tests just that bit; a nonzero result means the
        // user cannot swipe the notification away.
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        app.prefs.prefs.edit().putBoolean("persistentNotification", false).apply()
        app.updatePersistentNotification()
        assertNull(notifications.getNotification(null, 30))
    }

    /**
     * Onboarding path: the set-default button asks RoleManager for the SMS role with request code
     * 1, and with the role held the screen starts the sync and shows its finish view.
     */
    @Test
    fun onboardingAsksForTheSmsRoleThenSyncsAndAsksForConsent() {
        val screen = Robolectric.buildActivity(DefaultSmsAppActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.setdefaultapp).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
        assertEquals(1, request.requestCode)

        // The role is granted: the screen starts the sync, shows its finish view and, once consent is answered, is done.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        // The result code is 0, RESULT_CANCELED; the assertions below still expect the sync, with
        // the role held beforehand.
        shadowOf(screen).receiveResult(request.intent, 0, null)
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.finish).visibility)
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.enable).visibility)
        settle { !screen.syncStarted }
        assertTrue(app.prefs.prefs.getBoolean("screenOpenedDefaultSmsApp", false))
    }

    /**
     * Permissions path: the main screen opens the lock onboarding, then the SMS onboarding, and
     * the list is unblurred once every required permission is held on return.
     */
    @Test
    fun withoutPermissionsTheChatListStaysBlurredUntilTheOnboardingReturnsWithThem() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Counts BlurPromptLayout views in the whole tree, the view itself plus all descendants; a
        // decor view holding one such layout anywhere below it gives 1.
        fun blurs(v: View = main.window.decorView): Int =
            (if (v is BlurPromptLayout) 1 else 0) + ((v as? ViewGroup)?.children?.sumOf { blurs(it) } ?: 0)
        assertFalse(app.hasAllPermissions())
        assertEquals(1, blurs())

        // The lock onboarding comes first; back from it without permissions, the SMS onboarding opens.
        shadowOf(Looper.getMainLooper()).idle()
        val lock = shadowOf(main).nextStartedActivityForResult
        assertEquals(CalculatorActivity::class.java.name, lock.intent.component!!.className)
        // Result code 0 from the lock screen, with permissions still missing, sends the main
        // screen on to the SMS onboarding.
        shadowOf(main).receiveResult(lock.intent, 0, null)
        val onboarding = shadowOf(main).nextStartedActivityForResult
        assertEquals(DefaultSmsAppActivity::class.java.name, onboarding.intent.component!!.className)

        // It returns with every permission held: the list loads, unblurred.
        shadowOf(app).grantPermissions(*app.getRequiredPermissions().toTypedArray())
        shadowOf(main).receiveResult(onboarding.intent, 0, null)
        assertEquals(0, blurs())
    }

    /**
     * Lifecycle path: with a password set, a return to the foreground shows CalculatorActivity and
     * the window carries FLAG_SECURE, except within the grace time after the app itself opened
     * another app's screen.
     */
    @Test
    fun screensBroadcastForegroundAndBackgroundAndLockTheAppWhenItComesBack() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS)
        app.prefs.password = "1234"
        val seen = collect("com.soltetix.messenger.ACTION_APP_FOREGROUNDED", "com.soltetix.messenger.ACTION_APP_BACKGROUNDED")
        val controller = Robolectric.buildActivity(DefaultSmsAppActivity::class.java).setup()
        assertEquals(CalculatorActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        // A second after the last screen stops the app is in the background; coming back shows the lock again.
        controller.pause().stop()
        // A second on the clock lets the background delay pass and delivers the queued local
        // broadcasts to collect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("com.soltetix.messenger.ACTION_APP_FOREGROUNDED", "com.soltetix.messenger.ACTION_APP_BACKGROUNDED"), seen)
        controller.start()
        assertEquals(CalculatorActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Within the grace time after the app opened another app's screen, no lock shows.
        controller.get().startActivityTimed(Intent(Intent.ACTION_VIEW), null)
        // Clears the VIEW intent from the queue of started activities, so the null below speaks of
        // the lock screen alone.
        shadowOf(app).clearNextStartedActivities()
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.start()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
