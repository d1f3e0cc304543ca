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
    private val phoneNumberHolder: Ref.ObjectRef<*>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Hiding the button while the request runs stops a second submit, and INVISIBLE keeps the
        // layout from shifting.
        activity.binding.confirmButton.visibility = View.INVISIBLE
        activity.binding.progressBar.visibility = View.VISIBLE
        // E.164 is a plus sign and digits with no separators, e.g. +14155550123. A null or
        // non-PhoneNumber holder makes the cast throw.
        val phoneNumber = phoneNumberUtil.format(
            phoneNumberHolder.element as Phonenumber.PhoneNumber,
            PhoneNumberUtil.PhoneNumberFormat.E164
        )
        activity.app.telegram.send(
            TdApi.SetAuthenticationPhoneNumber(phoneNumber, null),
            AuthUpdateHandler(4)
        )
        AppUtils.logEvent(activity, App.AnalyticsEvent.TelegramEnteredPhone)
    }
}
