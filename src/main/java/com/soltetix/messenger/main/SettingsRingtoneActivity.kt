/*
 * Lets the user choose a ringtone, either app-wide or for the phone number passed in
 * EXTRA_PHONE_NUMBER. onCreate reads the saved ringtone and starts the selection from it. It fills
 * a ViewPager2 of ringtone pages linked to tabs, then opens the page given by EXTRA_TAB or implied
 * by the saved ringtone's kind. A MediaPlayer exists only between onResume and onPause. Nothing is
 * stored until back is pressed; then a changed selection is written to prefs, the channel is
 * rebuilt as needed and an analytics event is logged.
 */
package com.soltetix.messenger.main

import app.actions.BaseActivity
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import app.util.ContextUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.NotificationService
import com.soltetix.messenger.R
import com.soltetix.messenger.Ringtone
import app.listener.CallbackAdapter
import databinding.SettingsRingtoneBinding
import app.contacts.RingtonePagerAdapter

class SettingsRingtoneActivity : BaseActivity() {
    lateinit var binding: SettingsRingtoneBinding
    /**
     * Null means the global ringtone is being edited; otherwise the setting applies to this number
     * only.
     */
    var phoneNumber: String? = null
    var savedRingtone: String? = null
    var selectedRingtone: String? = null
    /**
     * A fresh player is made in every onResume because a released MediaPlayer cannot be used
     * again; onPause releases it.
     */
    lateinit var mediaPlayer: MediaPlayer

    public override fun onPause() {
        mediaPlayer.release()
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        mediaPlayer = MediaPlayer()
    }

    public override fun onBackPressed() {
        if (selectedRingtone != savedRingtone) {
            // The old channel is deleted when editing the global ringtone or when the number
            // already had its own ringtone, since an Android channel's sound cannot be changed
            // once it is created. Example: number set, saved "a", selected null gives a delete,
            // setRingtone(..., true) and no ensureChannel.
            if (phoneNumber == null || savedRingtone != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.deleteNotificationChannel(AppUtils.getApp(this).prefs.getNotificationChannelName(phoneNumber))
                }
            }
            app.prefs.setRingtone(phoneNumber, selectedRingtone, phoneNumber == null || savedRingtone != null)
            // A channel is ensured always in the global case, and for a number only when a
            // ringtone is now selected. Example: number set, saved null, selected "b" skips the
            // delete, stores with false and ensures the channel.
            if (phoneNumber == null || selectedRingtone != null) {
                NotificationService.ensureChannel(this, phoneNumber)
            }
            AppUtils.logEvent(this, if (phoneNumber == null) App.AnalyticsEvent.RingtoneChangedGlobal else App.AnalyticsEvent.RingtoneChangedForNumber)
        }
        super.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER)
        super.onCreate(savedInstanceState)
        val view: View = layoutInflater.inflate(R.layout.activity_settings_ringtone, null, false)
        // Id of the view looked up last, reported when it is missing
        var id = R.id.adContainer
        val layout = view.findViewById<View>(R.id.adContainer) as FrameLayout?
        if (layout != null) {
            id = R.id.tabLayout
            val tabLayout = view.findViewById<View>(R.id.tabLayout) as TabLayout?
            if (tabLayout != null) {
                id = R.id.toolbar
                val toolbar = view.findViewById<View>(R.id.toolbar) as Toolbar?
                if (toolbar != null) {
                    id = R.id.viewPager
                    val pager = view.findViewById<View>(R.id.viewPager) as ViewPager2?
                    if (pager != null) {
                        val root = view as ConstraintLayout
                        binding = SettingsRingtoneBinding(root, layout, tabLayout, toolbar, pager)
                        setContentView(root)
                        setSupportActionBar(binding.toolbar)
                        supportActionBar?.setDisplayHomeAsUpEnabled(true)
                        savedRingtone = app.prefs.getRingtone(phoneNumber)
                        // The selection starts at the saved ringtone; on back the two are compared
                        // to decide whether anything must be saved and channels rebuilt.
                        selectedRingtone = savedRingtone
                        val pagerAdapter: RingtonePagerAdapter = RingtonePagerAdapter(this)
                        binding.pager.setAdapter(pagerAdapter)
                        TabLayoutMediator(binding.tabLayout, binding.pager, CallbackAdapter(this, 9)).attach()
                        val ringtone: Ringtone = Ringtone(savedRingtone)
                        // Tab choice: an explicit EXTRA_TAB wins. Otherwise custom ringtones open
                        // page 1, music opens page 2 and anything else opens page 0. Example: no
                        // extra and a music ringtone give index 2.
                        val tab: Int = intent.getIntExtra(EXTRA_TAB, -1)
                        var index: Int = 0
                        if (tab != -1) index = tab
                        else if (ringtone.isCustom()) index = 1 else if (ringtone.isMusic) index = 2
                        binding.pager.setCurrentItem(index)
                        // In single-pane mode rootView is set and updateBackInterstitial is called
                        // with null; two-pane mode skips both.
                        if (!ContextUtils.appContext.resources.getBoolean(R.bool.twoPane)) {
                            rootView = binding.layout
                            updateBackInterstitial(null)
                        }
                        return
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    companion object {
        const val EXTRA_PHONE_NUMBER: String = "com.soltetix.messenger.main.SettingsRingtoneActivity.EXTRA_PHONE_NUMBER"
        const val EXTRA_TAB: String = "com.soltetix.messenger.main.SettingsRingtoneActivity.EXTRA_TAB"
    }
}
