/*
 * Collects a verification code for the phone number passed in the launching intent, which also
 * supplies the code length and the telegramCode flag. onCreate builds an EmojiListBinding by hand
 * and fills in the HTML message. It limits the field to the code length, attaches a
 * CodeTextWatcher and posts a CodeInputRunnable. updateCountdown shows the seconds left in a
 * 60-second window from startTime and posts another CodeInputRunnable one second later while time
 * remains. A MultiActionReceiver is registered for the notify-message broadcast only between
 * onResume and onPause.
 */
package com.soltetix.messenger.telegram

import android.content.IntentFilter
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import app.actions.ActionClickListener
import app.actions.MultiActionReceiver
import androidx.core.content.ContextCompat
import app.databinding.EmojiListBinding
import app.telegram.BaseInputActivity
import app.telegram.CodeInputRunnable
import app.telegram.CodeTextWatcher
import app.view.ViewFinder
import com.soltetix.messenger.R

class CodeInputActivity : BaseInputActivity() {

    lateinit var binding: EmojiListBinding
    /**
     * Read from the intent; it picks the Telegram-specific message and decides whether the submit
     * button is shown.
     */
    var telegramCode = false

    /**
     * Reset in onCreate only when there is no saved state, because updateCountdown is started only
     * on a fresh launch.
     */
    var startTime = System.currentTimeMillis()
    val messageReceiver = MultiActionReceiver(this, 11)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dlgView = layoutInflater.inflate(R.layout.fragment_input, null, false)
        // Looks up every required child view; the id of the first missing one is reported
        var missingId = R.id.btnSubmitCode
        binding = run bind@{
            val submitButton = ViewFinder.findChildViewById(R.id.btnSubmitCode, dlgView) as Button? ?: return@bind null
            missingId = R.id.editCode
            val inputField = ViewFinder.findChildViewById(R.id.editCode, dlgView) as EditText? ?: return@bind null
            missingId = R.id.progressBar
            val progressBar = ViewFinder.findChildViewById(R.id.progressBar, dlgView) as ProgressBar? ?: return@bind null
            missingId = R.id.textMessage
            val messageView = ViewFinder.findChildViewById(R.id.textMessage, dlgView) as TextView? ?: return@bind null
            missingId = R.id.textResendCountdown
            val countdownView = ViewFinder.findChildViewById(R.id.textResendCountdown, dlgView) as TextView? ?: return@bind null
            missingId = R.id.toolbar
            val toolbar = ViewFinder.findChildViewById(R.id.toolbar, dlgView) as Toolbar? ?: return@bind null
            missingId = R.id.toolbarTitle
            // The title view is only checked for presence and is not kept in the binding, but its
            // absence still aborts with the missing-view exception.
            ViewFinder.findChildViewById(R.id.toolbarTitle, dlgView) as TextView? ?: return@bind null
            EmojiListBinding(dlgView as ConstraintLayout, submitButton, inputField, progressBar, messageView,
                countdownView, toolbar)
        } ?: throw NullPointerException("Missing required view with ID: " + dlgView.resources.getResourceName(missingId))
        setContentView(dlgView)

        setSupportActionBar(binding.toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val phoneNumber = intent.getStringExtra("com.soltetix.messenger.telegram.EXTRA_PHONE_NUMBER")
        // Defaults to 5 when the extra is absent, and caps the input through LengthFilter below.
        val codeLength = intent.getIntExtra("com.soltetix.messenger.telegram.EXTRA_CODE_LENGTH", 5)
        telegramCode = intent.getBooleanExtra("com.soltetix.messenger.telegram.EXTRA_CODE_TELEGRAM", false)

        val textRes = if (telegramCode) R.string.PhoneInputCodeTelegram else R.string.PhoneInputCode
        var str3 = getString(textRes)
        // If formatting with the phone number throws, the exception is swallowed and the
        // unformatted string is shown.
        try {
            str3 = getString(textRes, phoneNumber)
        } catch (unused: Exception) {
        }

        (binding.messageField as TextView).text = HtmlCompat.fromHtml(str3, 0)
        (binding.inputField as EditText).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(codeLength))

        (binding.inputField as EditText).addTextChangedListener(CodeTextWatcher(codeLength, this))
        (binding.inputField as EditText).post(CodeInputRunnable(0, this))

        (binding.submitButton as Button).visibility = if (telegramCode) View.VISIBLE else View.GONE
        (binding.submitButton as Button).setOnClickListener(ActionClickListener(this, 17))

        if (savedInstanceState == null) {
            startTime = System.currentTimeMillis()
            updateCountdown()
        }
    }

    override fun onPause() {
        // Must stay paired with the registration in onResume, since unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(messageReceiver)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter("com.soltetix.messenger.ACTION_NOTIFY_MESSAGE")
        ContextCompat.registerReceiver(this, messageReceiver, intentFilter, 4)
    }

    fun updateCountdown() {
        // Returns without touching views once the activity is destroyed, because a delayed post
        // can still arrive.
        if (isDestroyed) return
        // Integer division truncates: 15,400 ms after startTime gives (60,000 - 15,400) / 1000 =
        // 44 seconds.
        val secondsLeft = (startTime + 60000 - System.currentTimeMillis()) / 1000
        // At zero or below the error text replaces the countdown and nothing more is posted.
        if (secondsLeft <= 0) {
            (binding.extraView as TextView).text = getString(R.string.PhoneCodeError)
            return
        }
        (binding.extraView as TextView).text = "${getString(R.string.PhoneWaiting)} $secondsLeft"
        (binding.extraView as TextView).postDelayed(CodeInputRunnable(1, this), 1000)
    }

    companion object {
        const val NO_FLAG = 0x0
    }
}
