/*
 * Builds the notification settings screen from its inflated layout, and fails with a
 * NullPointerException that names the first missing view. After the binding and toolbar are set
 * up, each control is filled from stored preferences. Each control then gets a
 * NotificationSettingsClickListener with its own integer code. Which controls appear depends on
 * the API level. From Android O (API 26) on, sound and vibration belong to notification channels,
 * so those switches are hidden and the channel settings text is shown instead; below O the reverse
 * holds.
 */
package com.soltetix.messenger.main

import app.actions.BaseActivity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import databinding.SettingsNotificationsBinding
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.ContextUtils
import com.soltetix.messenger.R
import app.contacts.NotificationSettingsClickListener

class SettingsNotificationsActivity : BaseActivity() {
    lateinit var binding: SettingsNotificationsBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view: View = layoutInflater.inflate(R.layout.activity_settings_notifications, null, false)
        // Id of the view looked up last, reported when it is missing
        var id = R.id.adContainer
        // Each lookup first stores its id so the final throw can report the missing view; six
        // views must all be found before the binding is built.
        val layout = view.findViewById<View>(R.id.adContainer) as FrameLayout?
        if (layout != null) {
            id = R.id.switchInAppSounds
            val inAppSoundsSwitch = view.findViewById<View>(R.id.switchInAppSounds) as Switch?
            if (inAppSoundsSwitch != null) {
                id = R.id.switchShowNotifications
                val showSwitch = view.findViewById<View>(R.id.switchShowNotifications) as Switch?
                if (showSwitch != null) {
                    id = R.id.switchSound
                    val soundSwitch = view.findViewById<View>(R.id.switchSound) as Switch?
                    if (soundSwitch != null) {
                        id = R.id.switchVibrate
                        val vibrateSwitch = view.findViewById<View>(R.id.switchVibrate) as Switch?
                        if (vibrateSwitch != null) {
                            id = R.id.textChannelSettings
                            val channelText = view.findViewById<View>(R.id.textChannelSettings) as TextView?
                            if (channelText != null) {
                                id = R.id.toolbar
                                val toolbar = view.findViewById<View>(R.id.toolbar) as Toolbar?
                                if (toolbar != null) {
                                    val root = view as ConstraintLayout
                                    binding = SettingsNotificationsBinding(root, layout, inAppSoundsSwitch, showSwitch, soundSwitch, vibrateSwitch, channelText, toolbar)
                                    // The inflated root itself becomes the content, so the views
                                    // held by the binding are the ones on screen.
                                    setContentView(root)
                                    setSupportActionBar(binding.toolbar)
                                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                                    // showNotifications defaults to true when it was never stored,
                                    // so a fresh install shows the switch on.
                                    val showNotifications = app.prefs.prefs.getBoolean("showNotifications", true)
                                    binding.showSwitch.setChecked(showNotifications)
                                    binding.showSwitch.setOnClickListener(NotificationSettingsClickListener(this, 0))
                                    // Code 1 is attached only on O and above, and codes 2 and 3
                                    // only below it, so a device never has all three wired up.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        binding.soundSwitch.setVisibility(View.GONE)
                                        binding.vibrateSwitch.setVisibility(View.GONE)
                                        binding.channelText.setOnClickListener(NotificationSettingsClickListener(this, 1))
                                    } else {
                                        binding.channelText.setVisibility(View.GONE)
                                        // Both pre-O switches default to on when their preference
                                        // has never been written.
                                        binding.soundSwitch.setChecked(app.prefs.prefs.getBoolean("notificationsSound", true))
                                        binding.soundSwitch.setOnClickListener(NotificationSettingsClickListener(this, 2))
                                        binding.vibrateSwitch.setChecked(app.prefs.prefs.getBoolean("notificationsVibrate", true))
                                        binding.vibrateSwitch.setOnClickListener(NotificationSettingsClickListener(this, 3))
                                    }
                                    // The in-app sounds switch is set up on every API level, after
                                    // the version branch.
                                    binding.inAppSoundsSwitch.setChecked(app.prefs.isInappSounds)
                                    binding.inAppSoundsSwitch.setOnClickListener(NotificationSettingsClickListener(this, 4))
                                    // rootView is set, here to the adContainer frame, only in
                                    // single-pane layouts.
                                    if (!ContextUtils.appContext.resources.getBoolean(R.bool.twoPane)) {
                                        rootView = binding.adContainer
                                    }
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }
}
