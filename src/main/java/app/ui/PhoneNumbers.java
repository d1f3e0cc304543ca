/*
 * Static holder for the shared libphonenumber utility and a mutable SIM country ISO code, which
 * stays null until it is assigned.
 */
package app.ui;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public abstract class PhoneNumbers
{
    public static final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    public static String simCountryIso;
}
