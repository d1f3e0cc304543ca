package com.soltetix.messenger

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.FirebaseApp
import com.soltetix.messenger.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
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
        tabs.getTabAt(4)!!.view.performClick()
        assertEquals(4, main.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }
}
