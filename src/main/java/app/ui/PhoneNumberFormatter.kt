package app.ui

import android.content.Context
import android.telephony.TelephonyManager
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber
import java.util.Locale

abstract class PhoneNumberFormatter {
    companion object {
        /**
         * Formats in E164, e.g. +18001110000. Numbers of 6 characters or fewer, or that
         * can't be parsed, are returned unchanged.
         * The SIM country, cached on first use, serves as the default region.
         */
        fun formatE164(context: Context, phoneNumber: String): String {
            // The length counts every character, so "12 34 56" (8 characters) is parsed.
            return if (phoneNumber.length > 6) try {
                val phoneUtil = PhoneNumbers.phoneUtil
                // A lookup happens only while the cached value is null, so the first value read is
                // kept for both functions.
                if (PhoneNumbers.simCountryIso == null) {
                    PhoneNumbers.simCountryIso =
                        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simCountryIso
                }
                // Region codes must be upper case, e.g. "us" becomes "US". Locale.ROOT keeps
                // locale-specific rules out of the case change. A number with a leading + parses
                // without the region.
                val phoneProto: PhoneNumber = phoneUtil.parse(phoneNumber, PhoneNumbers.simCountryIso?.uppercase(Locale.ROOT))
                phoneUtil.format(phoneProto, PhoneNumberUtil.PhoneNumberFormat.E164)
            } catch (e: Exception) {
                phoneNumber
            } else phoneNumber
        }

        /**
         * Formats in international format, e.g. +1 800-111-0000. Numbers of 6 characters or
         * fewer, or that can't be parsed, are returned unchanged.
         */
        fun formatInternational(context: Context, phoneNumber: String): String {
            return if (phoneNumber.length > 6) try {
                val phoneUtil = PhoneNumbers.phoneUtil
                if (PhoneNumbers.simCountryIso == null) {
                    PhoneNumbers.simCountryIso =
                        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simCountryIso
                }
                val phoneProto: PhoneNumber = phoneUtil.parse(phoneNumber, PhoneNumbers.simCountryIso?.uppercase(Locale.ROOT))
                phoneUtil.format(phoneProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
            } catch (e: Exception) {
                phoneNumber
            } else phoneNumber
        }
    }
}
