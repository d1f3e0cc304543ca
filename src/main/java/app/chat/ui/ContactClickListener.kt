/*
 * Handles one button click in one of two ways, chosen by mode. Mode 0 dismisses the dialog, logs
 * an analytics event and asks a contacts app to insert a new contact with the number; it shows an
 * error dialog if no app accepts the request. Any other mode parses the typed phone number against
 * the region of the selected country. It then either asks the user to confirm the formatted number
 * or shows a toast saying the format is invalid.
 */
package app.chat.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.ContactsContract
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import app.actions.BaseActivity
import androidx.appcompat.app.AlertDialog
import app.telegram.PhoneConfirmClickListener
import app.telegram.PhoneDismissClickListener
import com.soltetix.messenger.telegram.PhoneInputActivity
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.utils.ConversationContactCache
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Each parameter means something different in each mode. In mode 0, view is a Button, payload a
 * AlertDialog, host a BaseActivity and contact a Contact. In other modes, view is a
 * PhoneInputActivity, payload a PhoneNumberUtil, host a map from spinner item to country code, and
 * contact the list of spinner items.
 */
class ContactClickListener(val view: KeyEvent.Callback, val payload: Any, val host: Any, val contact: Any, val mode: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 ->
                with((host as BaseActivity)) {
                    (view as Button).context.also {
                        // The analytics event uses the clicked button's context and is logged
                        // before the dialog closes or anything is launched.
                        AppUtils.logEvent(it, App.AnalyticsEvent.AddContact)
                    }

                    (payload as AlertDialog).dismiss()

                    try {
                        // The number is passed unformatted. The last extra asks the contacts app
                        // to finish once the new contact is saved, so the user comes back here.
                        startActivityTimed(
                            Intent(Intent.ACTION_INSERT)
                                .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                                .putExtra(ContactsContract.Intents.Insert.PHONE, (contact as ConversationContactCache.Contact).number)
                                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 2)
                                .putExtra("finishActivityOnSaveCompleted", true),

                            null
                        )
                    }
                    catch (e: ActivityNotFoundException) {
                        // Reached only when no installed app accepts the insert intent. The dialog
                        // is already dismissed by then, and this one offers only an OK button with
                        // no action.
                        AlertDialog.Builder(view.context).apply {
                            setTitle(R.string.error)
                            setMessage("Default contacts app not found")
                            setPositiveButton(android.R.string.ok, null)
                        }.show()
                    }
                }
             else ->
                with((view as PhoneInputActivity)) {
                    // Local extension: a null number, which comes from a failed parse, counts as
                    // invalid, so the !! below is reached only with a parsed number.
                    fun Phonenumber.PhoneNumber?.isValid(): kotlin.Boolean = this != null && (payload as PhoneNumberUtil).isValidNumber(this)

                    // The selected spinner position picks an item from contact, host maps that
                    // item to a country code (0 when missing), and the code becomes the region
                    // used to parse the text. Any exception, whether a bad cast or a parse error,
                    // yields null.
                    val phoneNumber =
                        try {
                            (payload as PhoneNumberUtil).parse(
                                (binding.phoneEdit as EditText).text.toString(),
                                (payload as PhoneNumberUtil).getRegionCodeForCountryCode(
                                    (host as LinkedHashMap<in Any?, Int?>)[(contact as ArrayList<Any?>)[(binding.countrySpinner as Spinner).selectedItemPosition]] ?: 0
                                )
                            )
                        }
                        catch (_: Exception) {
                            null
                        }

                    if (phoneNumber.isValid()) {
                        // The international form is shown to the user on its own line under the
                        // confirmation message.
                        val formattedNumber = (payload as PhoneNumberUtil).format(phoneNumber!!, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)

                        AlertDialog.Builder(this).apply {
                            setTitle(R.string.phone_confirm)
                            setMessage(getString(R.string.phone_confirm_message) + "\n$formattedNumber")
                            // Confirming hands this activity, the same PhoneNumberUtil and the
                            // parsed number to the confirm listener; cancelling uses the dismiss
                            // listener in its mode 0.
                            setPositiveButton(R.string.info_continue, PhoneConfirmClickListener(this@with, payload as PhoneNumberUtil, phoneNumber))
                            setNegativeButton((R.string.cancel), PhoneDismissClickListener(0))
                        }.show()
                    }
                    else {
                        // Shown both for text that fails to parse and for numbers that parse but
                        // are not valid for their region.
                        Toast.makeText(this, R.string.phone_invalid_format_message, Toast.LENGTH_LONG).show()
                    }
                }
        }
    }
}
