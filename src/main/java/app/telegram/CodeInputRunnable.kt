/*
 * Runnable posted to perform one UI step on the code-entry screen, chosen by the action number:
 * focus the input, refresh the countdown, or reset after a failed check.
 */
package app.telegram

import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.soltetix.messenger.R
import com.soltetix.messenger.telegram.CodeInputActivity

class CodeInputRunnable(private val action: Int, private val activity: CodeInputActivity) : Runnable {
    override fun run() {
        when (action) {
            0 -> activity.binding.codeInput.requestFocus()
            1 -> activity.updateCountdown()
            else -> {
                with (activity) {
                    binding.codeInput.setText("")
                    binding.codeInput.isEnabled = true
                    binding.progressBar.visibility = View.GONE
                    binding.codeInput.requestFocus()
                }
                Snackbar.make(activity.binding.codeInput, R.string.label_positive_error, Snackbar.LENGTH_LONG).show()
            }
        }
    }
}
