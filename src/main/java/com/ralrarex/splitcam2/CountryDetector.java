/*
 * Decides from telephony data whether the device appears to be in one of the listed countries.
 * getCountryCode prefers the SIM's ISO code, falls back to the network's code on phones that are
 * not CDMA, and lowercases the result. isInEu matches that code against the list. It treats an
 * unknown country as a match and any CDMA phone as not in the list.
 */
package com.ralrarex.splitcam2;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

/**
 * Simple utility which determines whether phone is registered
 * in one of EU countries.
 */
public class CountryDetector {

    /**
     * When true, logs which source supplied the country code.
     */
    static boolean debug = false;

    /**
     * Two-letter lowercase ISO codes, matched exactly against the output of getCountryCode.
     */
    private static final String[] euCountries = {
            "be", "bg", "cz", "dk", "de", "ee",
            "ie", "gr", "es", "fr", "hr", "it",
            "cy", "lv", "lt", "lu", "hu", "mt",
            "nl", "at", "pl", "pt", "ro", "si",
            "sk", "fi", "se", "gb"
    };

    /**
     * Returns null when neither source gives a two-letter string, or when the telephony service
     * throws.
     */
    public static String getCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                if (debug) Log.d("Geo", "country from SIM");
                // Locale.US keeps the lowercasing independent of the user's locale.
                return simCountry.toLowerCase(Locale.US);
            }
            else if (!isCdmaPhone(context)) { // device is not CDMA phone
                // try to get country code from network info
                final String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    if (debug) Log.d("Geo", "country from network");
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) {
            Log.e("Geo", "Unable to check country code", e);
        }
        return null;
    }

    public static boolean isInEu(Context context) {
        boolean euCountry = false;

        // A CDMA phone returns false without any country lookup.
        if (!isCdmaPhone(context)) {
            String country = getCountryCode(context);
            if (debug)  Log.d("Geo", "country: " + country);
            // With no country found, the result is true, so a device with neither a SIM nor a
            // network code counts as listed.
            if (country != null) {
                for (int i = 0; i < euCountries.length; i++) {
                    if (country.equals(euCountries[i])) {
                        euCountry = true;
                        break;
                    }
                }
            }
            else {
                // default behavior - no country detected
                euCountry = true;
            }
        }
        return euCountry;
    }

    /**
     * Any failure to read the phone type counts as not CDMA.
     */
    private static boolean isCdmaPhone(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA);
        }
        catch (Exception ex) {
            // unable to get phone type
        }
        return false;
    }

}
