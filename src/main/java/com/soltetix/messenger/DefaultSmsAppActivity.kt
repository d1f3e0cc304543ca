/*
 * Onboarding screen that asks to become the default SMS app and then starts the initial sync. It
 * inflates a frame, adds a BlurPromptLayout overlay, restyles it and wires its enable button to
 * ActionClickListener with code 1. The default-SMS result (request 1) or the permission result
 * (request 2) leads to startSync. That call starts SyncService, switches the overlay to its finish
 * state and requests ad consent. onResume closes the screen early when permissions are already
 * held and no sync has begun. Back presses are swallowed.
 */
package com.soltetix.messenger

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.actions.ActionClickListener
import app.actions.ActionHandler
import app.actions.BaseActivity
import app.ui.BlurPromptLayout
import binding.AnimationContext
import com.soltetix.messenger.db.SyncService

class DefaultSmsAppActivity : BaseActivity()
{
    lateinit var binding: AnimationContext
    lateinit var overlay: BlurPromptLayout

    /**
     * Set only by startSync. It stops onResume from finishing the screen while the finish state is
     * showing.
     */
    var syncStarted = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        val root = layoutInflater.inflate(R.layout.activity_default_sms_app, null, false)
        binding =
            AnimationContext(root as ConstraintLayout, root.findViewById<FrameLayout>(R.id.frame) ?: run { val msg = root.getResources().getResourceName(R.id.frame)
                    throw NullPointerException("Missing required view with ID: ".plus(msg)) })
        setContentView(root)

        overlay = BlurPromptLayout(this).apply {
            expanded = true
            setupViews()
        }

        // Reassigning layoutParams, not only mutating them, makes the view apply the wrap-content
        // size.
        overlay.findViewById<ImageView>(R.id.image).layoutParams =
            overlay.findViewById<ImageView>(R.id.image).layoutParams.apply {
                width = ViewGroup.LayoutParams.WRAP_CONTENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        overlay.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.app_icon_foreground_monochrome)
        overlay.findViewById<TextView>(R.id.title).apply {
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
        }
        // The code 1 given here is the same number that onActivityResult handles.
        overlay.findViewById<TextView>(R.id.enable)
            .setOnClickListener(ActionClickListener(this@DefaultSmsAppActivity, 1))

        binding.frame.addView(overlay)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        when (requestCode) {
            1 -> {
                // resultCode is ignored. The app's current default-SMS status alone decides
                // whether sync starts.
                if (app.isDefaultSmsApp()) {
                    logFirstOpen("DefaultSmsApp")
                    startSync()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        when (requestCode) {
            2 -> {
                // Sync starts only if every required permission is now held, whatever grantResults
                // says.
                if (app.hasAllPermissions()) {
                    logFirstOpen("Permissions")
                    startSync()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume()
    {
        super.onResume()
        // Without the syncStarted check, returning from the consent flow after startSync would
        // close the finish screen.
        if (app.hasAllPermissions() && !syncStarted)
            finish()
    }

    fun startSync()
    {
        // The service starts before the overlay changes, so the finish state appears only once
        // sync has been requested.
        startService(Intent(this@DefaultSmsAppActivity, SyncService::class.java))

        overlay.findViewById<View>(R.id.progress).visibility = View.INVISIBLE
        overlay.findViewById<View>(R.id.enable).visibility = View.INVISIBLE
        overlay.findViewById<View>(R.id.finish).visibility = View.VISIBLE
        syncStarted = true

        // Consent is requested after the UI switch, with ActionHandler code 0 as the callback.
        app
            .adManager
            .requestConsent(this, ActionHandler(this@DefaultSmsAppActivity, 0))
    }

    /**
     * The override is empty and does not call super, so Back never closes this screen.
     */
    override fun onBackPressed()
    {
        // do nothing
    }
}
