/*
 * Runs a four-key code screen in two modes chosen by intent extras: setting a new code with a
 * confirmation round, or unlocking by comparing the entry with the stored code. Keypad presses
 * reach onKeyPressed, which redraws four slots. When four characters are entered, it either calls
 * confirmPassword or checks the unlock code. While unlocking with intruder selfies enabled,
 * onResume starts PasswordAction(this, 0) when no camera is held and requests location updates;
 * onPause releases both. The binding's primary may be a ChatsBinding or its secondary a
 * SharedViewBinding, so view lookups fall back from one to the other.
 */
package com.soltetix.messenger.lock

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.text.Html
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import app.databinding.SharedViewBinding
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.actions.BaseActivity
import app.actions.VibrationPattern
import app.intruder.IntruderPictureCallback
import app.intruder.LastLocationCallback
import app.intruder.PasswordAction
import app.intruder.PasswordClickListener
import app.media.MediaLoader
import app.wifidirect.ClickActionListener
import app.wifidirect.ItemAdapter
import bindings.ChatsBinding
import broadcast.LocalBroadcaster
import app.util.ContextUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.emoji.EmojiTextView
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog
import views.ViewLookup
import java.io.IOException

open class PasswordActivity : BaseActivity(), SurfaceHolder.Callback {

    /**
     * Set in onCreate from the overridable inflateBinding; in this class its primary is a
     * ChatsBinding.
     */
    lateinit var binding: MediaLoader

    /**
     * Read from EXTRA_MODE. Mode 0 shows dots for entered keys, and mode 1 shows an emoji per
     * digit; on a confirmed set, mode 1 is saved as passwordEmoji.
     */
    var mode: Int = 0
    /**
     * In set mode this holds the first entry. While it is null, the next four-key entry counts as
     * the first one, and a mismatch resets it to null.
     */
    var firstPassword: String? = null
    /**
     * onPause releases this and sets it to null, and onResume requests a new one only while it is
     * null.
     */
    var camera: Camera? = null
    /**
     * This is created only in unlock mode with fine-location permission granted; while it is null,
     * the location request and removal are skipped.
     */
    var locationClient: FusedLocationProviderClient? = null
    var lastLocation: Location? = null

    /** Password the user has typed on the keypad so far (up to 4 chars). */
    var enteredPassword = ""

    /**
     * The same instance is passed to both requestLocationUpdates and removeLocationUpdates, so the
     * removal matches the registration.
     */
    val locationCallback = LastLocationCallback(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflateBinding()
        // The ChatsBinding root is used when it is present; otherwise field a of the
        // SharedViewBinding is used, and the !! throws if neither exists.
        setContentView((binding.primary as ChatsBinding?)?.root ?: ((binding.secondary as SharedViewBinding?)!!.a as ConstraintLayout))

        mode = intent.getIntExtra("com.soltetix.messenger.EXTRA_MODE", 0)
        if (isUnlocking) {
            binding.getTitleView().setText(R.string.lock_unlock_title)
            setStatusMessage(R.string.lock_enter_code)
            val holder = binding.getSurfaceView().holder
            holder.addCallback(this)
            // This is the push-buffer surface type that the old Camera preview needed on early
            // Android versions; later versions set it automatically.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
            // The client is created once, and only when permission is granted; without it,
            // onResume makes no location request.
            if (locationClient == null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                locationClient = LocationServices.getFusedLocationProviderClient(this)
            }
        } else {
            binding.getTitleView().setText(R.string.lock_set_title)
            setStatusMessage(R.string.lock_enter_code)
        }
        // Appending an empty key leaves enteredPassword unchanged and just draws the four empty
        // slots.
        onKeyPressed("")

        // In unlock mode the action view is hidden; in set mode it gets PasswordClickListener code
        // 0.
        if (isUnlocking) {
            (binding.primary as ChatsBinding?)?.actionView?.visibility = View.GONE
        } else {
            (binding.primary as ChatsBinding?)?.actionView?.setOnClickListener(
                    PasswordClickListener(this, 0))
        }
        (binding.primary as ChatsBinding?)?.forgotLink?.paintFlags =
                (binding.primary as ChatsBinding?)?.forgotLink!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        (binding.primary as ChatsBinding?)?.forgotLink?.setOnClickListener(
                    PasswordClickListener(this, 1))

        setupKeypad()

        // On non-tablet devices while unlocking, the inherited rootView is pointed at the ad
        // container frame layout, or at SharedViewBinding's b.
        if (isUnlocking) {
            if (!ContextUtils.appContext.resources.getBoolean(R.bool.tablet)) {
                val primary = binding.primary as ChatsBinding?
                rootView = (if (primary != null) primary.frameLayout else (binding.secondary as SharedViewBinding?)!!.b) as FrameLayout
            }
            // Unlock mode passes "Unlock", and set mode passes null.
            updateBackInterstitial("Unlock")
        } else {
            updateBackInterstitial(null)
        }
    }

    /**
     * setIntent makes later reads, such as isUnlocking, see the newest extras; mode is read only
     * in onCreate.
     */
    final override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    final override fun onResume() {
        super.onResume()
        if (isUnlocking && app.prefs.prefs.getBoolean("intruderSelfie", false)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (camera == null) {
                App.runInBackground(PasswordAction(this, 0), null)
            }
            // Updates are requested every 1000 ms at high accuracy and delivered on the main
            // looper.
            locationClient?.requestLocationUpdates(
                    LocationRequest.create().setInterval(1000)
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
                    locationCallback, Looper.getMainLooper())
        }
    }

    /**
     * The preview is stopped before the camera is released. Setting camera to null makes the next
     * onResume request a camera again.
     */
    final override fun onPause() {
        super.onPause()
        camera?.stopPreview()
        camera?.release()
        camera = null
        locationClient?.removeLocationUpdates(locationCallback)
    }

    /**
     * Nothing happens while camera is null; an IOException from attaching the preview is logged
     * and not rethrown.
     */
    final override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            camera?.setPreviewDisplay(binding.getSurfaceView().holder)
            camera?.startPreview()
        } catch (e: IOException) {
            AppUtils.logException("PasswordActivity.surfaceCreated", e)
        }
    }

    /**
     * Left empty because camera teardown is handled in onPause.
     */
    final override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    final override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    /**
     * Always reports false for this screen.
     */
    final override val isNotDefaultSmsApp: Boolean get() {
        return false
    }

    final override fun onBackPressed() {
        // While unlocking, back sends the whole app to the background instead of returning to it.
        if (isUnlocking) {
            // app is captured before finishAffinity. startedActivities is then reset to 0, and the
            // backgrounded broadcast is sent.
            val currentApp = app
            finishAffinity()
            currentApp.startedActivities = 0
            LocalBroadcaster.getInstance(currentApp).sendBroadcast(Intent("com.soltetix.messenger.ACTION_APP_BACKGROUNDED"))
            return
        }
        // In set mode, back uses the default behaviour, which finishes without RESULT_OK.
        super.onBackPressed()
    }

    /**
     * Uses the same nested lookup chain as the dialogs, checking eight views. It returns a
     * MediaLoader that wraps a ChatsBinding, or throws a NullPointerException naming the first
     * missing ID.
     */
    open fun inflateBinding(): MediaLoader {
        val view = layoutInflater.inflate(R.layout.activity_password, null, false)
        var id = R.id.adContainer
        val frameLayout = ViewLookup.findChildViewById(R.id.adContainer, view) as FrameLayout?
        if (frameLayout != null) {
            id = R.id.btnClose
            val actionButton = ViewLookup.findChildViewById(R.id.btnClose, view) as ImageButton?
            if (actionButton != null) {
                id = R.id.recyclerView
                val keypad = ViewLookup.findChildViewById(R.id.recyclerView, view) as RecyclerView?
                if (keypad != null) {
                    id = R.id.surfaceView
                    val surfaceView = ViewLookup.findChildViewById(R.id.surfaceView, view) as SurfaceView?
                    if (surfaceView != null) {
                        id = R.id.textInfo
                        val firstText = ViewLookup.findChildViewById(R.id.textInfo, view) as TextView?
                        if (firstText != null) {
                            id = R.id.textCode
                            val emojiText = ViewLookup.findChildViewById(R.id.textCode, view) as EmojiTextView?
                            if (emojiText != null) {
                                id = R.id.textForgot
                                val secondText = ViewLookup.findChildViewById(R.id.textForgot, view) as TextView?
                                if (secondText != null) {
                                    id = R.id.title
                                    val thirdText = ViewLookup.findChildViewById(R.id.title, view) as TextView?
                                    if (thirdText != null) {
                                        val root = view as ConstraintLayout
                                        val chats = ChatsBinding(root, frameLayout, actionButton, keypad, surfaceView,
                                                firstText, emojiText, secondText, thirdText)
                                        return MediaLoader(chats, 7, null, false)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    /**
     * A three-column grid lays out the twelve KEYPAD_VALUES cells as four rows.
     */
    open fun setupKeypad() {
        binding.getRecyclerView().adapter = ItemAdapter(this, 3)
        binding.getRecyclerView().layoutManager = GridLayoutManager(this, 3)
    }

    /**
     * Read from the intent on every access, with a default of false.
     */
    val isUnlocking: Boolean
        get() = intent.getBooleanExtra("com.soltetix.messenger.EXTRA_UNLOCKING", false)

    /** isUnlocking under the name the calculator screen reads. */
    val unlocking: Boolean get() = isUnlocking

    /**
     * The erase key removes the last character and is ignored when nothing has been entered. Any
     * other key is appended. Each slot shows a dash when empty, a dot in mode 0, or EMOJI_SYMBOLS
     * indexed by the digit in mode 1. Example: "27" in mode 0 is shown as "●  ●  –  –". In mode 1,
     * every entered character must be a digit from 0 to 9 for toInt and the index lookup to work.
     * Because the entry is cleared at four characters, enteredPassword never stays longer than
     * four.
     */
    open fun onKeyPressed(key: String) {
        if (key == "\u232b") {
            if (enteredPassword.length > 0) {
                enteredPassword = enteredPassword.substring(0, enteredPassword.length - 1)
            }
        } else {
            enteredPassword = enteredPassword + key
        }
        var s = ""
        for (i in 0..3) {
            if (i > 0) s = s + "  "
            s = s + if (i >= enteredPassword.length) "\u2013" else if (mode == 0) "\u25CF" else EMOJI_SYMBOLS[enteredPassword.substring(i, i + 1).toInt()]
        }
        binding.getPasswordView().setText(s)
        // At four characters in unlock mode, a match calls onUnlockCancelled. A mismatch gives
        // wrong-code feedback, shows the forgot link, and clears and redraws the entry. In set
        // mode, confirmPassword runs and the entry is then cleared.
        if (enteredPassword.length == 4) {
            if (isUnlocking) {
                if (enteredPassword == app.prefs.password) {
                    onUnlockCancelled()
                } else {
                    onWrongPassword()
                    setStatusMessage(R.string.lock_wrong_code)
                    (binding.primary as ChatsBinding?)?.forgotLink?.setVisibility(View.VISIBLE)
                    enteredPassword = ""
                    onKeyPressed("")
                }
            } else {
                confirmPassword()
                enteredPassword = ""
                onKeyPressed("")
            }
        }
    }

    /**
     * Increments counterUnlockBack, then either passes PasswordAction(this, 1) to showInterstitial
     * when interceptBackPress is set, or finishes and runs the action at once.
     */
    fun onUnlockCancelled() {
        app.prefs.incrementCounter("counterUnlockBack")
        val action = PasswordAction(this, 1)
        if (interceptBackPress) {
            showInterstitial(true, action)
        } else {
            finish()
            action.invoke()
        }
    }

    /**
     * Vibrates with VibrationPattern on API 26 and above, or for 500 ms on older versions.
     */
    fun onWrongPassword() {
        (getSystemService(VIBRATOR_SERVICE) as Vibrator).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrate(VibrationPattern.getPattern())
            } else {
                @Suppress("DEPRECATION") vibrate(500)
            }
        }
        // Shifts the keypad's parent horizontally between -2% and +2% of its own width.
        val keypadAnimation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -0.02f,
                Animation.RELATIVE_TO_SELF, 0.02f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f
        )
        keypadAnimation.setDuration(50)
        // A 50 ms pass repeated 6 times in reverse gives 7 passes, about 350 ms of shaking.
        keypadAnimation.repeatCount = 6
        keypadAnimation.repeatMode = Animation.REVERSE
        (binding.getRecyclerView().parent as View).startAnimation(keypadAnimation)
        // Photograph whoever entered the wrong password when intruder selfies are on.
        if (isUnlocking && app.prefs.prefs.getBoolean("intruderSelfie", false)) {
            try {
                // A picture is taken only when a camera is held. Any exception is logged so that a
                // camera failure does not stop the wrong-code flow.
                if (camera != null) {
                    camera!!.takePicture(null, null, IntruderPictureCallback(this))
                }
            } catch (e: Exception) {
                AppUtils.logException("PasswordActivity.wrongPassword", e)
            }
        }
    }

    /**
     * Example: entering 1234 stores it as firstPassword and shows the confirm title. Entering 1234
     * again saves it, sets or removes passwordEmoji, sets passwordUsed, returns RESULT_OK and
     * finishes. Entering 1235 instead gives wrong-code feedback and clears firstPassword, so the
     * next entry starts over.
     */
    fun confirmPassword() {
        if (firstPassword == null) {
            firstPassword = enteredPassword
            binding.getTitleView().setText(R.string.lock_confirm_title)
            binding.getTitleView().setTextColor(ContextCompat.getColor(this, R.color.lock_title_confirm))
            setStatusMessage(R.string.lock_confirm_message)
            AppUtils.logEvent(this, App.AnalyticsEvent.LockEntered)
        } else if (enteredPassword == firstPassword) {
            app.prefs.password = enteredPassword
            val emoji = mode == 1
            val prefs = app.prefs.prefs
            if (emoji) {
                prefs.edit().putBoolean("passwordEmoji", emoji).apply()
            } else {
                prefs.edit().remove("passwordEmoji").apply()
            }
            app.prefs.prefs.edit().putBoolean("passwordUsed", true).apply()
            AppUtils.logEvent(this, App.AnalyticsEvent.LockConfirmed)
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            onWrongPassword()
            firstPassword = null
            binding.getTitleView().setText(R.string.lock_mismatch_title)
            binding.getTitleView().setTextColor(ContextCompat.getColor(this, R.color.lock_title_error))
            setStatusMessage(R.string.lock_mismatch_message)
        }
    }

    /**
     * Each "=" in the string becomes a blue "=" enlarged three times and preceded by three
     * non-breaking spaces, and the result is parsed as HTML. The text view comes from
     * ChatsBinding, or from field c of the SharedViewBinding.
     */
    fun setStatusMessage(stringResource: Int) {
        val message = getString(stringResource)
        val htmlText = message.replace("=", "&nbsp;&nbsp;&nbsp;<big><big><big><span style=\"color: #0084ff;\">=</span></big></big></big>")
        val primary = binding.primary as ChatsBinding?
        val messageView = if (primary != null) primary.messageView else (binding.secondary as SharedViewBinding?)!!.c
        (messageView as TextView).text = Html.fromHtml(htmlText)
    }

    /**
     * Shows the help layout in an AlertDialog with a transparent window. Its button gets
     * ClickActionListener code 15 along with the dialog.
     */
    fun showHelpDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_password_help, null)
        val builder = AlertDialog.Builder(this, 0)
        builder.setView(view)
        val dialog = builder.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.findViewById<Button>(R.id.button).setOnClickListener(ClickActionListener(15, this, dialog))
    }

    companion object {
        /**
         * Ten entries, indexed by the entered digit 0–9 when mode is 1.
         */
        @JvmField
        val EMOJI_SYMBOLS = arrayOf(
            "\uD83C\uDF82", "\uD83E\uDD29", "\uD83D\uDCA9", "\uD83E\uDD11", "\uD83D\uDE39",
            "\uD83D\uDC96", "\uD83D\uDE0E", "\uD83D\uDE4A", "\uD83D\uDE02", "\uD83D\uDC8D"
        )

        /**
         * Twelve keypad cells: digits 1 to 9, a null cell, 0 and -1.
         */
        @JvmField
        val KEYPAD_VALUES = arrayOf<Int?>(1, 2, 3, 4, 5, 6, 7, 8, 9, null, 0, -1)
    }
}
