/*
 * Watches the login-code field and sends the code to Telegram as soon as it reaches the expected
 * length, then logs an analytics event.
 */
package app.telegram

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import app.actions.ActionHandler
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.telegram.CodeInputActivity
import org.drinkless.tdlib.TdApi

class CodeTextWatcher(private val expectedLength: Int, private val activity: CodeInputActivity) :
    TextWatcher {
    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Only an exact length match triggers a send, so with expectedLength 5 the fifth digit
        // sends the check and any other length does nothing.
        if (s.length != expectedLength) return
        // The field is disabled while the check is pending, so further edits cannot fire a second
        // request; the result goes to ActionHandler with code 17.
        activity.binding.codeInput.isEnabled = false
        activity.binding.progressBar.visibility = View.VISIBLE
        activity.app.telegram.send(
            TdApi.CheckAuthenticationCode(s.toString()),
            ActionHandler(activity, 17)
        )
        AppUtils.logEvent(activity, App.AnalyticsEvent.TelegramEnteredCode)
    }
}
