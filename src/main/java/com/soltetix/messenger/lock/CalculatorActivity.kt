/*
 * Turns a calculator-style keypad into a PIN screen. Each key press arrives in onKeyPressed, which
 * rewrites the shared enteredPassword string and copies it into passwordView. While unlocking, "="
 * on exactly four digits is checked against the stored password, and any other input is evaluated
 * as an arithmetic expression through tokenize and parseNumber. When not unlocking, "=" on four
 * characters calls confirmPassword. attemptCount and resultShown persist between presses, and the
 * "=" pulse that starts at four characters stops when input shrinks or in onDestroy.
 */
package com.soltetix.messenger.lock

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import app.databinding.SharedViewBinding
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chats.ChatsBinding
import app.input.TextSizeWatcher
import app.media.MediaLoader
import app.views.ViewUtils
import app.wifidirect.ItemAdapter
import com.google.android.material.snackbar.Snackbar
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import java.text.DecimalFormatSymbols
import java.util.ArrayList

class CalculatorActivity : PasswordActivity() {
    /**
     * Counts wrong four-digit codes submitted with "=" while unlocking; reaching 5 shows the help
     * dialog.
     */
    private var attemptCount = 0
    /**
     * Set after "=" produces a result so the next digit starts a new entry instead of appending;
     * every key handled by the final else branch clears it.
     */
    private var resultShown = false

    /**
     * Non-null only while the "=" key is pulsing; null lets the next press start a new pulse.
     */
    private var pulseAnimator: ObjectAnimator? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.titleView.text = if (unlocking) "" else getString(R.string.calculator)

        if (unlocking) {
            // Clear the status line while unlocking
            val primary = binding.primary as ChatsBinding?
            val statusView = if (primary != null) primary.statusView else (binding.secondary as SharedViewBinding?)!!.c
            (statusView as TextView).text = ""
        } else {
            setStatusMessage(R.string.enter_code_here)
        }

        binding.passwordView.requestFocus()
        // Consuming every touch stops the field from reacting to taps, so text only changes
        // through the keypad.
        binding.passwordView.setOnTouchListener { _, _ -> true }

        // Without a stored password outside unlock mode, onboarding is launched on top of this
        // screen, which stays beneath it.
        if (!unlocking && app.prefs.password == null) {
            startActivity(Intent(this, CalculatorOnboardingActivity::class.java))
        }

        // The size watcher is only attached when passwordView is an EditText; the size is read
        // before any text is typed, in pixels.
        val editText = binding.passwordView as? EditText ?: return
        val originalTextSize = editText.textSize

        editText.addTextChangedListener(TextSizeWatcher(editText, originalTextSize))
    }

    override fun onDestroy() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        super.onDestroy()
    }

    /**
     * Every required child is looked up by id, and a missing one throws NullPointerException
     * naming the resource, so a layout mismatch fails here.
     */
    override fun inflateBinding(): MediaLoader {
        val view = layoutInflater.inflate(R.layout.activity_calculator, null, false)
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val frameLayout = ViewUtils.findChildViewById(R.id.adContainer, view) as FrameLayout? ?: missing(R.id.adContainer)
        val recyclerView = ViewUtils.findChildViewById(R.id.recyclerView, view) as RecyclerView? ?: missing(R.id.recyclerView)
        val surfaceView = ViewUtils.findChildViewById(R.id.surfaceView, view) as SurfaceView? ?: missing(R.id.surfaceView)
        val textView = ViewUtils.findChildViewById(R.id.textInfo, view) as TextView? ?: missing(R.id.textInfo)
        val editText = ViewUtils.findChildViewById(R.id.textCode, view) as EditText? ?: missing(R.id.textCode)
        val titleView = ViewUtils.findChildViewById(R.id.title, view) as TextView? ?: missing(R.id.title)
        val root = view as ConstraintLayout
        val calculatorBinding = SharedViewBinding(root, frameLayout, recyclerView, surfaceView, textView, editText, titleView)
        return MediaLoader(null, 7, calculatorBinding, false)
    }

    override fun setupKeypad() {
        // Four columns lay the 20 entries of keys out in the five rows written in that array.
        binding.recyclerView.adapter = ItemAdapter(this, 2)
        binding.recyclerView.layoutManager = GridLayoutManager(this, 4)
    }

    override fun onKeyPressed(key: String) {
        // A matching code calls onUnlockCancelled and returns; a wrong one calls onWrongPassword
        // and the fifth wrong try returns after the help dialog; earlier wrong tries fall through,
        // so "=" then evaluates the digits like any expression.
        if (unlocking && key == "=" && pinPattern.matches(enteredPassword)) {
            if (enteredPassword == app.prefs.password) {
                onUnlockCancelled()
                return
            }
            onWrongPassword()
            if (++attemptCount >= 5) {
                showHelpDialog()
                return
            }
        }

        var nextKey = ""
        val tokens = tokenize(enteredPassword)
        // last is "" on empty input, which no number pattern matches.
        val last = tokens.lastOrNull() ?: ""
        when (key) {
            "AC" -> nextKey = ""
            "⌫" -> nextKey = if (enteredPassword.length > 0)
                enteredPassword.substring(0, enteredPassword.length - 1) else
                enteredPassword
            "+∕-" -> nextKey = when {
                // Flips the sign of the trailing number: "5+3" becomes "5−3" by swapping the
                // operator, while "5×3" becomes "5×−3" by prefixing the number itself.
                tokens.isEmpty() || !numberPattern.matches(last) -> enteredPassword
                tokens.size == 1 -> if (last.startsWith("−")) last.substring(1) else "−$last"
                tokens[tokens.size - 2] == "+" -> enteredPassword.substring(0, enteredPassword.length - last.length - 1) + "−" + last
                tokens[tokens.size - 2] == "−" -> enteredPassword.substring(0, enteredPassword.length - last.length - 1) + "+" + last
                else -> enteredPassword.substring(0, enteredPassword.length - last.length) + (if (last.startsWith("−")) last.substring(1) else "−$last")
            }
            "%" -> nextKey = if (numberPattern.matches(last)) enteredPassword + key else enteredPassword
            // The separator is appended on empty input, after an operator, or after a number that
            // lacks one; otherwise nothing is added.
            decimalSeparator -> nextKey = enteredPassword + if (last.isEmpty() || last in operators || numberPattern.matches(last) && !last.contains(decimalSeparator)) key else ""
            "=" -> when {
                unlocking -> {
                    // A mutable copy that the loop reduces in place until one token remains.
                    var tokens = tokenize(enteredPassword).toMutableList()
                    var result: Double? = null
                    // Reduce percentages first, then × and ÷, then + and −
                    calculate@ while (true) {
                        // A single token needs no reduction and goes straight to parsing after the
                        // loop.
                        if (tokens.size > 1) {
                            val percentIndex = tokens.indexOf("%")
                            when {
                                // A leading "%" has no operand, so evaluation stops with result
                                // null and the input unchanged.
                                percentIndex == 0 -> break
                                percentIndex != -1 -> {
                                    // Replaces the operand with its hundredth, so "50%" becomes
                                    // "0.5"; an unparsable operand stops evaluation.
                                    tokens[percentIndex - 1] = (parseNumber(tokens[percentIndex - 1])?.div(100) ?: null)?.toString() ?: break
                                    tokens.removeAt(percentIndex)
                                    continue@calculate
                                }
                            }

                            // Taking the leftmost × or ÷ runs them left to right: "8÷2×3" reduces
                            // to "4.0×3", then "12.0".
                            var index = tokens.indexOfFirst { it == "×" || it == "÷" }
                            when {
                                index == -1 -> null
                                // An operator at either end lacks an operand, as in "5×", so
                                // evaluation stops and the input stays as typed.
                                index == 0 || index == tokens.size - 1 -> break
                                else -> {
                                    val a = parseNumber(tokens[index - 1]) ?: break
                                    val b = parseNumber(tokens[index + 1]) ?: break
                                    // Division by zero yields Infinity or NaN as a Double rather
                                    // than throwing.
                                    tokens[index - 1] = if (tokens[index] == "×") (a * b).toString() else (a / b).toString()
                                    // Removing at the same index twice drops the operator, then
                                    // the right operand that shifted into its place.
                                    tokens.removeAt(index)
                                    tokens.removeAt(index)
                                    continue@calculate
                                }
                            }

                            index = tokens.indexOfFirst { it == "+" || it == "−" }
                            when {
                                index == -1 -> null
                                index == 0 || index == tokens.size - 1 -> break
                                else -> {
                                    val a = parseNumber(tokens[index - 1]) ?: break
                                    val b = parseNumber(tokens[index + 1]) ?: break
                                    tokens[index - 1] = if (tokens[index] == "+") (a + b).toString() else (a - b).toString()
                                    tokens.removeAt(index)
                                    tokens.removeAt(index)
                                    continue@calculate
                                }
                            }

                            // Reached when tokens remain but no rule applies, for example "5."
                            // tokenizes as "5" plus a lone separator; after logging, the first
                            // token becomes the result.
                            AppUtils.logException("CalculatorActivity.calculate", Exception("Unable to further reduce tokens: ${tokens.joinToString()} ($enteredPassword)"))
                        }
                        result = tokens.firstOrNull()?.let { parseNumber(it) }
                        break
                    }
                    if (result != null) {
                        resultShown = true
                        // Whole values lose the fraction: 12.0 shows as "12", while 2.5 stays
                        // "2.5".
                        nextKey = result.takeIf { it % 1 == 0.0 }?.toLong()?.toString() ?: result.toString()
                    } else {
                        nextKey = enteredPassword
                    }
                }
                // nextKey stays "", so the display clears after confirmPassword.
                enteredPassword.length == 4 -> confirmPassword()
                else -> {
                    nextKey = enteredPassword
                    val snackbarContainer = (binding.primary as ChatsBinding?)?.root ?: (binding.secondary as SharedViewBinding?)!!.a as ConstraintLayout
                    Snackbar.make(snackbarContainer, R.string.pin_length, Snackbar.LENGTH_SHORT).apply {
                        show()
                        view.setBackgroundColor(ContextCompat.getColor(this@CalculatorActivity, R.color.orange_background))
                    }
                }
            }
            else -> {
                // A second operator replaces the previous one ("5+" then "×" gives "5×"); an
                // operator on empty input is ignored.
                if (key in operators) {
                    if (last in operators) {
                        nextKey = enteredPassword.substring(0, enteredPassword.length - 1) + key
                    } else if (enteredPassword.isEmpty()) {
                        nextKey = enteredPassword
                    } else {
                        nextKey = enteredPassword + key
                    }
                } else if (!unlocking && enteredPassword.length >= 4 || enteredPassword.endsWith("%")) {
                    nextKey = enteredPassword
                } else if (!resultShown) {
                    nextKey = enteredPassword + key
                } else {
                    nextKey = key
                }
                resultShown = false
            }
        }
        enteredPassword = nextKey
        binding.passwordView.text = enteredPassword
        binding.passwordView.isCursorVisible = enteredPassword.isEmpty()

        // Pulse the "=" key when ready
        if (!unlocking) {
            // Four characters is where "=" becomes meaningful when not unlocking, so the pulse
            // tracks that length.
            if (enteredPassword.length < 4) {
                pulseAnimator?.cancel()
                pulseAnimator = null
            } else if (pulseAnimator == null) {
                // "=" is the last adapter position; if its view holder is not laid out the chain
                // yields null, pulseAnimator stays null and the next press retries.
                pulseAnimator = binding.recyclerView
                    .findViewHolderForAdapterPosition(keys.size - 1)
                    ?.itemView
                    ?.apply {
                        scaleX = 1f
                        scaleY = 1f
                    }
                    ?.let {
                        ObjectAnimator.ofPropertyValuesHolder(
                            it,
                            PropertyValuesHolder.ofFloat("scaleX", 1.05f),
                            PropertyValuesHolder.ofFloat("scaleY", 1.05f)
                        )
                    }
                    ?.apply {
                        // Each scale-up lasts 300 ms, then reverses, repeating until cancelled.
                        duration = 300
                        repeatMode = ObjectAnimator.REVERSE
                        repeatCount = ObjectAnimator.INFINITE
                        start()
                    }
            }
        }
    }

    companion object {
        /**
         * The locale's separator, read once; keys, numberPattern and parseNumber all use it.
         */
        private val decimalSeparator = DecimalFormatSymbols.getInstance().decimalSeparator.toString()
        /**
         * Minus is the Unicode "−", not ASCII "-"; parseNumber converts it.
         */
        private val operators = arrayOf("+", "−", "×", "÷")
        val keys = arrayOf(
            "AC", "+∕-", "%", "÷",
            "7", "8", "9", "×",
            "4", "5", "6", "−",
            "1", "2", "3", "+",
            "0", decimalSeparator, "⌫", "="
        )
        /**
         * Anchored at the start, with an optional "−", optional integer digits and separator, and
         * at least one final digit: ".5" matches whole, "5." matches only "5".
         */
        private val numberPattern = "^−?[0-9]*(?:${Regex.escape(decimalSeparator)})?[0-9]+".toRegex()
        private val pinPattern = "^[0-9]{4}$".toRegex()

        /**
         * Maps the display form onto Kotlin's number syntax; a lone "−" or separator gives null.
         */
        private fun parseNumber(s: String): Double? =
            s.replace("−", "-")
                .replace(decimalSeparator, ".")
                .toDoubleOrNull()

        private fun tokenize(input: String): ArrayList<String> {
            val result = ArrayList<String>()
            var remaining = input
            while (remaining.isNotEmpty()) {
                // A number is taken only if the previous token is neither a number nor "%", so in
                // "5−3" the "−" becomes an operator, while "−3×2" starts with the number "−3";
                // otherwise one character is taken.
                val number = numberPattern.find(remaining)?.value
                    ?.takeIf { !numberPattern.matches(result.lastOrNull() ?: "") && result.lastOrNull() != "%" }
                result.add(number ?: remaining.substring(0, 1))
                remaining = remaining.substring(number?.length ?: 1)
            }
            return result
        }
    }
}
