package com.soltetix.messenger.lock

import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Views of the lock settings (activity_settings_lock). lockSwitch is the emoji lock, intruderSwitch
 * the PIN lock, the names SettingsClickListener gives them.
 */
class SettingsLockBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val adContainer: FrameLayout,
    @JvmField val lockSwitch: SwitchCompat,
    @JvmField val intruderSwitch: SwitchCompat,
    @JvmField val selfieSwitch: SwitchCompat,
    @JvmField val intrudersView: TextView,
    @JvmField val secretNotificationsSwitch: SwitchCompat,
    @JvmField val toolbar: Toolbar
)
