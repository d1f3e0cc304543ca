/*
 * Lets the user choose a country and enter a phone number. onCreate builds an EmojiListBinding by
 * hand, then fills a spinner with one sorted "Country (+code)" label for each region that
 * PhoneNumberUtil supports. A label-to-calling-code map is shared with CountrySelectListener,
 * CountryCodeTextWatcher and the submit ContactClickListener. The initial selection comes from the
 * first SIM subscription that has a country ISO, falling back to the TelephonyManager SIM country.
 */
package com.soltetix.messenger.telegram

import android.os.Bundle
import android.telephony.TelephonyManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import app.chat.ui.ContactClickListener
import app.databinding.EmojiListBinding
import phone.PhoneRegionUtil
import app.tasks.TaskRunnable
import app.telegram.BaseInputActivity
import app.telegram.CountryCodeTextWatcher
import app.telegram.CountrySelectListener
import app.util.ListUtils2
import app.view.ViewFinder
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.soltetix.messenger.R
import java.util.Collections
import java.util.Locale

class PhoneInputActivity : BaseInputActivity() {

    lateinit var binding: EmojiListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dlgView = layoutInflater.inflate(R.layout.fragment_input_spinner, null, false)
        // Looks up every required child view; the id of the first missing one is reported
        var missingId = R.id.btnSubmitPhone
        binding = run bind@{
            val submitButton = ViewFinder.findChildViewById(R.id.btnSubmitPhone, dlgView) as Button? ?: return@bind null
            missingId = R.id.editCountryCode
            val inputField = ViewFinder.findChildViewById(R.id.editCountryCode, dlgView) as EditText? ?: return@bind null
            missingId = R.id.editPhone
            val codeField = ViewFinder.findChildViewById(R.id.editPhone, dlgView) as EditText? ?: return@bind null
            missingId = R.id.progressBar
            val progressBar = ViewFinder.findChildViewById(R.id.progressBar, dlgView) as ProgressBar? ?: return@bind null
            missingId = R.id.spinnerCountry
            val spinner = ViewFinder.findChildViewById(R.id.spinnerCountry, dlgView) as Spinner? ?: return@bind null
            missingId = R.id.toolbar
            val toolbar = ViewFinder.findChildViewById(R.id.toolbar, dlgView) as Toolbar? ?: return@bind null
            missingId = R.id.toolbarTitle
            // Checked only for presence, as in the other input screens; it is not stored in the
            // binding.
            ViewFinder.findChildViewById(R.id.toolbarTitle, dlgView) as TextView? ?: return@bind null
            EmojiListBinding(dlgView as ConstraintLayout, submitButton, inputField, codeField, progressBar,
                spinner, toolbar)
        } ?: throw NullPointerException("Missing required view with ID: " + dlgView.resources.getResourceName(missingId))
        setContentView(dlgView)

        setSupportActionBar(binding.toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val phoneInstance = PhoneNumberUtil.getInstance()
        val list = ArrayList<String>()
        val hashMap = LinkedHashMap<String, Int>()
        var str: String? = null
        // Country ISO codes of all SIM subscriptions are gathered; the first non-empty one wins,
        // otherwise the TelephonyManager SIM country is used.
        val simSubscriptions = app.simSubscriptions
        val subscriptions = ArrayList<String>(ListUtils2.sizeOf(simSubscriptions))
        for (info in simSubscriptions) {
            subscriptions.add(info.countryIso)
        }
        val subCountryIso = subscriptions.firstOrNull { it.isNotEmpty() }
        val countryIso = subCountryIso ?: (getSystemService("phone") as TelephonyManager).simCountryIso

        // Each region becomes a label such as "Germany (+49)" for region DE under an English
        // default locale, since the display name follows the default locale.
        for (region in phoneInstance.supportedRegions) {
            val countryCode = phoneInstance.getCountryCodeForRegion(region)
            val item = "${Locale("", region).displayCountry} (+${countryCode})"
            // An identical label is added only once, so the list and the map hold the same labels.
            if (!list.contains(item)) {
                list.add(item)
                hashMap[item] = countryCode
            }
            // Only the first region matching the SIM country is kept for preselection.
            if (str == null && PhoneRegionUtil.isSameRegion(region, countryIso)) {
                str = item
            }
        }
        // Sorting reorders only the list; the map is keyed by label, so the spinner index has to
        // be looked up after sorting, as below.
        if (list.size > 1) {
            Collections.sort(list)
        }

        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (binding.extraView as Spinner).adapter = arrayAdapter
        (binding.extraView as Spinner).onItemSelectedListener = CountrySelectListener(this, hashMap, list, phoneInstance)
        // Without a SIM match the spinner keeps its default selection.
        if (str != null) {
            (binding.extraView as Spinner).setSelection(list.indexOf(str))
        }

        (binding.messageField as EditText).addTextChangedListener(CountryCodeTextWatcher(list, hashMap, this))
        (binding.inputField as EditText).post(TaskRunnable(this, 22))
        (binding.submitButton as Button).setOnClickListener(ContactClickListener(this, phoneInstance, hashMap, list, 1))
    }

    companion object {
        const val NO_FLAG = 0x0
    }
}
