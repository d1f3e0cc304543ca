/*
 * Backup settings screen. onCreate inflates the layout, checks that every required child view
 * exists, and wires the switch, frequency row, restore button and backup button to
 * SettingsBackupClickListener with indices 0 to 3. It then calls refreshUi, which shows either the
 * signed-in state or the signed-out text, depending on whether backup.drive is set. A sign-in
 * result comes back through onActivityResult under REQUEST_SIGN_IN. While the progress bar is
 * visible, both the system back action and the toolbar up arrow are ignored.
 */
package com.soltetix.messenger.backup

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import app.actions.ActivityCallback
import app.actions.BaseActivity
import app.actions.DismissCallback
import app.backup.BackupHelper
import app.backup.BackupProgressCallback
import app.backup.SettingsBackupClickListener
import app.binding.SettingsBackupBinding
import app.listener.CallbackAdapter
import app.listener.MultiCallback
import app.util.ViewUtils
import com.bumptech.glide.GlideAppState
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R

class SettingsBackupActivity : BaseActivity() {
    companion object {
        /**
         * Request code matched in onActivityResult; results with any other code go to the
         * superclass.
         */
        private const val REQUEST_SIGN_IN: Int = 1
    }

    /**
     * Assigned in onCreate from the looked-up views; every other method reads views through it, so
     * none of them may run before onCreate has finished.
     */
    lateinit var binding: SettingsBackupBinding

    /**
     * Created in onCreate unless already assigned; refreshUi reads its drive and account to choose
     * what the screen shows.
     */
    lateinit var backup: BackupHelper

    /**
     * Labels in the order never, daily, weekly, monthly, indexed directly by the stored
     * "backupFrequency" preference.
     */
    lateinit var frequencies: Array<String>


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent; the root becomes the content view only after every required
        // child has been found.
        val rootView = getLayoutInflater().inflate(R.layout.activity_settings_backup, null, false)
        // id always holds the last ID looked up, so a failed lookup leaves the exception below
        // naming exactly that view; for example, a layout without btnRestore leaves id at
        // R.id.btnRestore.
        var id = R.id.adContainer
        val frameLayout = ViewUtils.findChildView(R.id.adContainer, rootView) as FrameLayout?
        if (frameLayout != null) {
            id = R.id.btnBackup
            val button = ViewUtils.findChildView(R.id.btnBackup, rootView) as Button?
            if (button != null) {
                id = R.id.btnRestore
                val button2 = ViewUtils.findChildView(R.id.btnRestore, rootView) as Button?
                if (button2 != null) {
                    id = R.id.image
                    if ((ViewUtils.findChildView(R.id.image, rootView) as ImageView?) != null) {
                        id = R.id.layoutDetails
                        val linearLayout = ViewUtils.findChildView(R.id.layoutDetails, rootView) as LinearLayoutCompat?
                        if (linearLayout != null) {
                            id = R.id.layoutFrequency
                            val linearLayout2 = ViewUtils.findChildView(R.id.layoutFrequency, rootView) as LinearLayoutCompat?
                            if (linearLayout2 != null) {
                                id = R.id.progressBar
                                val progressBar = ViewUtils.findChildView(R.id.progressBar, rootView) as ProgressBar?
                                if (progressBar != null) {
                                    id = R.id.switchBackup
                                    val switchCompat = ViewUtils.findChildView(R.id.switchBackup, rootView) as SwitchCompat?
                                    if (switchCompat != null) {
                                        id = R.id.textEmail
                                        val textView = ViewUtils.findChildView(R.id.textEmail, rootView) as TextView?
                                        if (textView != null) {
                                            id = R.id.textFrequency
                                            val textView2 = ViewUtils.findChildView(R.id.textFrequency, rootView) as TextView?
                                            if (textView2 != null) {
                                                id = R.id.textSignedOut
                                                val textView3 = ViewUtils.findChildView(R.id.textSignedOut, rootView) as TextView?
                                                if (textView3 != null) {
                                                    id = R.id.description
                                                    val textView4 = ViewUtils.findChildView(R.id.description, rootView) as TextView?
                                                    if (textView4 != null) {
                                                        id = R.id.title
                                                        val textView5 = ViewUtils.findChildView(R.id.title, rootView) as TextView?
                                                        if (textView5 != null) {
                                                            id = R.id.toolbar
                                                            val toolbar = ViewUtils.findChildView(R.id.toolbar, rootView) as Toolbar?
                                                            if (toolbar != null) {
                                                                // Every lookup has succeeded at this point; the cast
                                                                // throws ClassCastException if the layout root is
                                                                // not a ConstraintLayout.
                                                                val root = rootView as ConstraintLayout
                                                                binding = SettingsBackupBinding(
                                                                    root, frameLayout, button,
                                                                    button2, linearLayout, linearLayout2, progressBar,
                                                                    switchCompat, textView, textView2, textView3, textView4,
                                                                    textView5, toolbar
                                                                )
                                                                setContentView(root)
                                                                setSupportActionBar(
                                                                    binding.toolbar as Toolbar
                                                                )
                                                                val supportActionBar = getSupportActionBar()
                                                                if (supportActionBar != null) {
                                                                    supportActionBar.setDisplayHomeAsUpEnabled(true)
                                                                }
                                                                (binding.switchButton as SwitchCompat).setEnabled(
                                                                    false
                                                                )
                                                                (binding.switchButton as SwitchCompat).setOnClickListener(
                                                                    SettingsBackupClickListener(this, 0)
                                                                )
                                                                frequencies = arrayOf<String>(
                                                                    getString(
                                                                        R.string.backup_frequency_never
                                                                    ),
                                                                    getString(
                                                                        R.string.backup_frequency_daily
                                                                    ),
                                                                    getString(
                                                                        R.string.backup_frequency_weekly
                                                                    ),
                                                                    getString(
                                                                        R.string.backup_frequency_monthly
                                                                    )
                                                                )
                                                                (binding.frequencyLayout as LinearLayoutCompat).setOnClickListener(
                                                                    SettingsBackupClickListener(this, 1)
                                                                )
                                                                // Without a stored value the index defaults to 2,
                                                                // showing backup_frequency_weekly; a stored value
                                                                // must lie between 0 and 3 because it indexes the
                                                                // four labels directly.
                                                                val prefs = this.app.prefs
                                                                (binding.frequencyText as TextView).setText(
                                                                    frequencies[prefs.prefs.getInt("backupFrequency", 2)]
                                                                )
                                                                (binding.restoreButton as Button).setOnClickListener(
                                                                    SettingsBackupClickListener(this, 2)
                                                                )
                                                                (binding.backupButton as Button).setOnClickListener(
                                                                    SettingsBackupClickListener(this, 3)
                                                                )
                                                                // Keeps a helper that is already assigned and
                                                                // otherwise creates one for this activity; it has to
                                                                // exist before refreshUi reads it.
                                                                if (!::backup.isInitialized) {
                                                                    backup = BackupHelper(this)
                                                                }
                                                                // refreshUi re-enables the switch that was disabled
                                                                // above and sets its checked state, so the switch
                                                                // cannot be toggled before the helper exists.
                                                                refreshUi()
                                                                // containerView is set to the ad container only when
                                                                // the tablet boolean resource is false; on tablets
                                                                // it is left as it was.
                                                                if (!(GlideAppState.appContext.getResources().getBoolean(R.bool.tablet))) {
                                                                    containerView = binding.container as FrameLayout
                                                                }
                                                                // Returning here skips the exception, which is
                                                                // reached only when one of the nested lookups
                                                                // returns null.
                                                                return
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The recorded ID is turned into its resource name so the message names the view instead
        // of giving a bare number.
        val resources = rootView.getResources()
        throw NullPointerException(
            "Missing required view with ID: " + resources.getResourceName(
                id
            )
        )
    }

    /**
     * 0 is View.VISIBLE, so back is ignored while the progress bar shows and the screen stays open
     * until refreshUi or other code hides it.
     */
    override fun onBackPressed() {
        if ((binding.progressBar as ProgressBar).getVisibility() == 0) {
            return
        }
        super.onBackPressed()
    }


    public override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // 16908332 is android.R.id.home, the up arrow enabled in onCreate; sending it through
        // onBackPressed applies the same progress-bar guard.
        if (menuItem.getItemId() == 16908332) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Handles only REQUEST_SIGN_IN. An OK result that carries data resolves the signed-in account
     * asynchronously, with separate listeners for success and failure.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == REQUEST_SIGN_IN) {
            if (resultCode == RESULT_OK && intent != null) {
                GoogleSignIn.getSignedInAccountFromIntent(intent)
                    .addOnSuccessListener(CallbackAdapter(ActivityCallback(this, 2), 3))
                    .addOnFailureListener(MultiCallback(8))
            } else {
                // On a non-OK result or missing data, every extra is logged as key=value followed
                // by a space; for example, extras {a=1} log "a=1 ". The switch is then turned back
                // off.
                val sb = StringBuilder()
                // A null intent or null extras leaves the builder empty, so the log line ends with
                // an empty string.
                intent?.extras?.keySet()?.let {
                    for (key in it) {
                        sb.append(key)
                        sb.append("=")
                        sb.append(intent.extras?.get(key))
                        sb.append(" ")
                    }
                }
                AppUtils.logDebug("SettingsBackupActivity.onActivityResult", "Sign in failed: $sb")
                (binding.switchButton as SwitchCompat).setChecked(false)
            }
            return
        }
        // Results for any other request code are left to the superclass.
        super.onActivityResult(requestCode, resultCode, intent)
    }


    /**
     * Brings the screen in line with backup.drive. In both branches the switch is enabled, the
     * progress bar is hidden and restore is disabled, and the switch is checked only when a drive
     * is present.
     */
    fun refreshUi() {
        (binding.statusText as TextView).setText(R.string.backup_status)

        val switchView = binding.switchButton as SwitchCompat
        switchView.setEnabled(true)

        (binding.switchButton as SwitchCompat).setChecked(backup.drive != null)
        (binding.progressBar as ProgressBar).setVisibility(8)
        (binding.restoreButton as Button).setEnabled(false)
        // Visibility 0 is View.VISIBLE and 8 is View.GONE; with a drive, the state text, frequency
        // row and details are shown and the signed-out text is removed.
        if (backup.drive != null) {
            (binding.signedOutText as TextView).setVisibility(8)
            (binding.stateText as TextView).setVisibility(0)
            (binding.stateText as TextView).setText(
                getString(
                    R.string.backup_last,
                    "..."
                )
            )
            (binding.frequencyLayout as LinearLayoutCompat).setVisibility(0)
            (binding.detailsLayout as LinearLayoutCompat).setVisibility(0)
            // When there is no account, email stays null and the email view is cleared.
            val gsa = backup.account
            var email: String? = null
            if (gsa != null) {
                email = gsa.getEmail()
            }
            (binding.emailText as TextView).setText(email)
            // Receives the background result or, if no drive is available, two nulls.
            val callback = BackupProgressCallback(this, 2)
            val drive = backup.drive
            // drive is read again here; if it is null now, the callback gets two nulls at once and
            // no background work is started.
            if (drive == null) {
                callback.invoke(null, null)
                return
            }
            AppUtils.getApp(backup.context)
            // The drive and the callback go into a DismissCallback that runs through
            // App.runInBackground with a null second argument, so the last-backup text fills in
            // after refreshUi returns.
            App.runInBackground(DismissCallback(4, drive, callback), null)
        } else {
            (binding.signedOutText as TextView).setVisibility(0)
            (binding.stateText as TextView).setVisibility(8)
            (binding.frequencyLayout as LinearLayoutCompat).setVisibility(8)
            (binding.detailsLayout as LinearLayoutCompat).setVisibility(8)
        }
    }

}
