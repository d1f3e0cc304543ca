/*
 * Dialog button handler that submits the confirmed phone number to Telegram to start login. It
 * swaps the confirm button for a spinner, sends the number in E.164 form and logs an analytics
 * event.
 */
package app.telegram

import android.content.DialogInterface
import android.view.View
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import app.actions.AuthUpdateHandler
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.telegram.PhoneInputActivity
import kotlin.jvm.internal.Ref
import org.drinkless.tdlib.TdApi

class PhoneConfirmClickListener(
    private val activity: PhoneInputActivity,
    private val phoneNumberUtil: PhoneNumberUtil,
    private val phoneNumber: Phonenumber.PhoneNumber
) : DialogInterface.OnClickListener {
    /**
     * The which argument is not checked, so any dialog button wired to this listener submits the
     * number.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.binding.confirmButton.visibility = View.INVISIBLE
        activity.binding.progressBar.visibility = View.VISIBLE
        // E.164 is a plus sign and digits with no separators, e.g. +14155550123.
        val phoneNumber = phoneNumberUtil.format(
            phoneNumber,
            PhoneNumberUtil.PhoneNumberFormat.E164
        )
        // The settings argument is null, and the result goes to AuthUpdateHandler with code 4.
        activity.app.telegram.send(
            TdApi.SetAuthenticationPhoneNumber(phoneNumber, null),
            AuthUpdateHandler(4)
        )
        AppUtils.logEvent(activity, App.AnalyticsEvent.TelegramEnteredPhone)
    }
}
