/*
 * Shows a countdown to the stored passwordReset time and clears the password once that time has
 * passed. onCreate checks five views, builds a ResetBinding, loads an interstitial ad and wires
 * the confirm button to ActionClickListener code 13. It then starts updateCountdown, which reposts
 * itself on the countdown view every second until time runs out or the activity is finishing. Back
 * closes the whole task and broadcasts that the app went to the background.
 */
package com.soltetix.messenger.lock

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.actions.ActionClickListener
import app.actions.BaseActivity
import app.media.ResetBinding
import broadcast.LocalBroadcaster
import views.ViewLookup
import com.soltetix.messenger.R

class PasswordResetActivity : BaseActivity() {

    lateinit var binding: ResetBinding

    fun updateCountdown() {
        // Stops the one-second repost loop once the activity is finishing.
        if (isFinishing) return
        // Whole seconds left, from the stored millisecond time minus now. Example: 125000 ms gives
        // 125 and is shown as "2:05". A missing preference defaults to 0, which makes this
        // negative.
        val timeLeft = (app.prefs.prefs.getLong("passwordReset", 0) - System.currentTimeMillis()) / 1000
        // At zero or below, the password is cleared, the reset time is set to 0 and the activity
        // finishes.
        if (timeLeft > 0) {
            (binding.countdownView as TextView).text = String.format("%d:%02d", timeLeft / 60, timeLeft % 60)
            (binding.countdownView as TextView).postDelayed({ updateCountdown() }, 1000)
        } else {
            app.prefs.password = null
            app.prefs.setPasswordReset(0)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_password_reset, null, false)
        var id = R.id.btnConfirm
        val button = ViewLookup.findChildViewById(R.id.btnConfirm, view) as Button?
        if (button != null) {
            id = R.id.image
            if ((ViewLookup.findChildViewById(R.id.image, view) as ImageView?) != null) {
                id = R.id.textCountdown
                val countdownView = ViewLookup.findChildViewById(R.id.textCountdown, view) as TextView?
                if (countdownView != null) {
                    id = R.id.description
                    if ((ViewLookup.findChildViewById(R.id.description, view) as TextView?) != null) {
                        id = R.id.title
                        if ((ViewLookup.findChildViewById(R.id.title, view) as TextView?) != null) {
                            val root = view as ConstraintLayout
                            binding = ResetBinding(root, button, countdownView)
                            setContentView(root)

                            app.adManager.loadInterstitialAd()

                            (binding.confirmButton as Button).setOnClickListener(ActionClickListener(this, 13))
                            updateCountdown()
                            return
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    /**
     * super is not called. Like the unlock path in PasswordActivity, back finishes every activity
     * in the task, resets startedActivities and sends the backgrounded broadcast.
     */
    override fun onBackPressed() {
        val currentApp = app
        finishAffinity()
        currentApp.startedActivities = 0
        LocalBroadcaster.getInstance(currentApp).sendBroadcast(Intent("com.soltetix.messenger.ACTION_APP_BACKGROUNDED"))
    }
}
