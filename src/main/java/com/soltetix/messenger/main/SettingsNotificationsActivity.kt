package com.soltetix.messenger.main

import actions.BaseActivity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.s1
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.c
import com.soltetix.messenger.R
import app.contacts.NotificationSettingsClickListener
import views.ViewFinder

class SettingsNotificationsActivity : BaseActivity() {
    lateinit var binding: s1

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent and not attached, so the root goes straight to setContentView.
        val view: View = layoutInflater.inflate(R.layout.activity_settings_notifications, null, false)
        // Id of the view looked up last, reported when it is missing
        var id = R.id.adContainer
        // Lookups run in a fixed order and id is set before each, so the exception below names the
        // first missing view.
        val layout = ViewFinder.find(R.id.adContainer, view) as FrameLayout?
        if (layout != null) {
            id = R.id.switchInAppSounds
            val inAppSoundsSwitch = ViewFinder.find(R.id.switchInAppSounds, view) as Switch?
            if (inAppSoundsSwitch != null) {
                id = R.id.switchShowNotifications
                val showSwitch = ViewFinder.find(R.id.switchShowNotifications, view) as Switch?
                if (showSwitch != null) {
                    id = R.id.switchSound
                    val soundSwitch = ViewFinder.find(R.id.switchSound, view) as Switch?
                    if (soundSwitch != null) {
                        id = R.id.switchVibrate
                        val vibrateSwitch = ViewFinder.find(R.id.switchVibrate, view) as Switch?
                        if (vibrateSwitch != null) {
                            id = R.id.textChannelSettings
                            val channelText = ViewFinder.find(R.id.textChannelSettings, view) as TextView?
                            if (channelText != null) {
                                id = R.id.toolbar
                                val toolbar = ViewFinder.find(R.id.toolbar, view) as Toolbar?
                                if (toolbar != null) {
                                    val root = view as ConstraintLayout
                                    binding = s1(root, layout, inAppSoundsSwitch, showSwitch, soundSwitch, vibrateSwitch, channelText, toolbar)
                                    setContentView(root)
                                    setSupportActionBar(binding.i as Toolbar)
                                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                                    // A missing key counts as true, so notifications stay on until
                                    // turned off. Each listener below gets a distinct second
                                    // argument, 0 to 4, one per control.
                                    val showNotifications = app.prefs.prefs.getBoolean("showNotifications", true)
                                    (binding.d as Switch).setChecked(showNotifications)
                                    (binding.d as Switch).setOnClickListener(NotificationSettingsClickListener(this, 0))
                                    // From Android 8.0 (API 26) sound and vibration belong to the
                                    // notification channel, so the notificationsSound and
                                    // notificationsVibrate prefs, both defaulting to true, are
                                    // offered only below that level.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        (binding.f as Switch).setVisibility(View.GONE)
                                        (binding.g as Switch).setVisibility(View.GONE)
                                        (binding.c as TextView).setOnClickListener(NotificationSettingsClickListener(this, 1))
                                    } else {
                                        (binding.c as TextView).setVisibility(View.GONE)
                                        (binding.f as Switch).setChecked(app.prefs.prefs.getBoolean("notificationsSound", true))
                                        (binding.f as Switch).setOnClickListener(NotificationSettingsClickListener(this, 2))
                                        (binding.g as Switch).setChecked(app.prefs.prefs.getBoolean("notificationsVibrate", true))
                                        (binding.g as Switch).setOnClickListener(NotificationSettingsClickListener(this, 3))
                                    }
                                    (binding.b as Switch).setChecked(app.prefs.isInappSounds())
                                    (binding.b as Switch).setOnClickListener(NotificationSettingsClickListener(this, 4))
                                    // The ad container becomes rootView only when the twoPane
                                    // resource is false.
                                    if (!c.appContext.resources.getBoolean(R.bool.twoPane)) {
                                        rootView = binding.a as FrameLayout
                                    }
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a lookup returned null; id then names that view.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }
}
