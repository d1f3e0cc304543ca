package com.soltetix.messenger.lock

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import app.actions.BaseActivity
import app.actions.Prefs
import app.backup.SettingsDialogClickListener
import app.intruder.SettingsActionCallback
import app.intruder.SettingsClickListener
import androidx.core.app.ActivityCompat
import app.util.ContextUtils
import com.soltetix.messenger.R

/**
 * Lock settings: the emoji and PIN lock switches (both set the one app password), the intruder
 * selfie, the intruder gallery and secret notifications. The switches' clicks are handled by
 * SettingsClickListener; the results of the screens it opens come back here.
 */
class SettingsLockActivity : BaseActivity() {

    lateinit var binding: SettingsLockBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_settings_lock, null, false)
        binding = SettingsLockBinding(
            view as ConstraintLayout,
            view.findViewById<FrameLayout>(R.id.adContainer),
            view.findViewById<SwitchCompat>(R.id.switchLockEmoji),
            view.findViewById<SwitchCompat>(R.id.switchLockPin),
            view.findViewById<SwitchCompat>(R.id.switchSelfie),
            view.findViewById<TextView>(R.id.textIntruders),
            view.findViewById<SwitchCompat>(R.id.switchSecretNotifications),
            view.findViewById<Toolbar>(R.id.toolbar)
        )
        setContentView(view)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val prefs = app.prefs
        binding.lockSwitch.setOnClickListener(SettingsClickListener(prefs, this, 0))
        binding.intruderSwitch.setOnClickListener(SettingsClickListener(prefs, this, 1))
        binding.selfieSwitch.setOnClickListener(SettingsClickListener(prefs, this, 2))
        binding.secretNotificationsSwitch.setOnClickListener(SettingsClickListener(prefs, this, 3))
        binding.intrudersView.setOnClickListener { SettingsActionCallback(this, 1).invoke() }
        refreshSettings(prefs)

        if (!ContextUtils.appContext.resources.getBoolean(R.bool.twoPane)) {
            rootView = binding.adContainer
        }
    }

    /** Shows the stored state: which lock is on, the selfie (only with a lock) and secret notifications. */
    fun refreshSettings(settings: Prefs) {
        val locked = settings.password != null
        val emoji = settings.prefs.getBoolean("passwordEmoji", false)
        binding.lockSwitch.isChecked = locked && emoji
        binding.intruderSwitch.isChecked = locked && !emoji
        binding.selfieSwitch.isChecked = locked && settings.prefs.getBoolean("intruderSelfie", false)
        binding.intrudersView.visibility = if (settings.intruderRecords.isEmpty()) View.GONE else View.VISIBLE
        binding.secretNotificationsSwitch.isChecked = settings.prefs.getBoolean("secretNotifications", false)
    }

    fun setIntruderSelfie(enabled: Boolean) {
        app.prefs.prefs.edit().putBoolean("intruderSelfie", enabled).apply()
    }

    /**
     * 1: the code screen closed (a code is stored on RESULT_OK). 2, 3: the default-SMS request of the
     * emoji or PIN switch; once granted, the code screen opens in that mode. 4: the selfie prompt;
     * on agreement the camera and location permissions are asked for (result 5).
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            2, 3 -> if (app.isDefaultSmsApp()) {
                val intent = Intent(this, PasswordActivity::class.java)
                intent.putExtra("com.soltetix.messenger.EXTRA_MODE", if (requestCode == 2) 1 else 0)
                startActivityForResult(intent, 1)
                return
            }
            4 -> if (resultCode == Activity.RESULT_OK) {
                SettingsDialogClickListener(this, 2).onClick(null, 0)
                return
            }
        }
        refreshSettings(app.prefs)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                setIntruderSelfie(true)
            } else if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }) {
                // Asked again only after saying why, while the system still lets the app ask.
                AlertDialog.Builder(this)
                    .setMessage(R.string.settings_lock_permissions)
                    .setPositiveButton(R.string.permission_ok, SettingsDialogClickListener(this, 2))
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show()
            }
            refreshSettings(app.prefs)
        }
    }
}
