/*
 * Keeps the country spinner in step with the typed dialing prefix: after each edit it looks for a
 * country whose code, written as a plus sign and digits, equals the whole text.
 */
package app.telegram

import android.text.Editable
import android.text.TextWatcher
import com.soltetix.messenger.telegram.PhoneInputActivity

class CountryCodeTextWatcher(
    private val countryCodes: ArrayList<String>,
    private val codeMap: LinkedHashMap<String, Int>,
    private val activity: PhoneInputActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        for (i in countryCodes.indices) {
            // The match must be exact, so "+44" selects the country mapped to 44 but "+447"
            // matches nothing; the index in countryCodes is the spinner position.
            if (s?.toString() == "+${codeMap[countryCodes[i]]}") {
                activity.binding.countrySpinner.setSelection(i)
                return
            }
        }
        // When nothing matches, the selection is cleared with position -1.
        activity.binding.countrySpinner.setSelection(-1)
    }
}
