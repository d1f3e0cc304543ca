/*
 * When a country is chosen in the spinner, writes its dialing prefix into the phone field and sets
 * the code field's hint to a zero-filled example national number for that region.
 */
package app.telegram

import android.view.View
import android.widget.AdapterView
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.soltetix.messenger.telegram.PhoneInputActivity
import java.util.regex.Pattern

class CountrySelectListener(
    private val activity: PhoneInputActivity,
    private val codeMap: LinkedHashMap<String, Int>,
    private val countryCodes: ArrayList<String>,
    private val phoneNumberUtil: PhoneNumberUtil
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val text = activity.binding.phoneInput.text.toString()
        // The prefix is written only when it differs from the field's text, so a field that
        // already holds it gets no needless text change.
        if (text != "+" + codeMap[countryCodes[position]]) {
            activity.binding.phoneInput.setText("+" + codeMap[countryCodes[position]])
        }
        // A country with no entry in codeMap falls back to calling code 0.
        val rc = phoneNumberUtil.getRegionCodeForCountryCode(codeMap[countryCodes[position]] as Int? ?: 0)
        val phNo = phoneNumberUtil.getExampleNumber(rc)
        val formatted = phoneNumberUtil.formatNationalNumberWithCarrierCode(phNo, "")
        val regex = Pattern.compile("[0-9]")
        // Every digit becomes 0, so an example such as 020 7946 0018 turns into 000 0000 0000 and
        // only the layout remains.
        activity.binding.codeInput.hint = regex.matcher(formatted).replaceAll("0")
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
