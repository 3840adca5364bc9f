package com.normetia.hc.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.IOException;

/**
 * The country (ISO 3166 alpha-2, upper case) the app adapts its categories and texts to.
 */
public class RegionResolver {

    /**
     * The SIM's country, else the network's; "" when the device has neither.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without telephony gives "", the same as a device with no SIM and no network.
        if (tm == null) {
            return "";
        }
        String code = tm.getSimCountryIso();
        if (code == null || code.isEmpty()) {
            code = tm.getNetworkCountryIso();
        }
        // The upper-casing turns the lower-case ISO codes from TelephonyManager into the alpha-2
        // form used elsewhere.
        return code == null ? "" : code.toUpperCase();
    }

    /**
     * The country of a time zone ID (Asia/Tokyo gives JP, Pacific/Midway UM); "" when the zone
     * belongs to no country.
     *
     * @throws IOException when the time zone data cannot be read
     */
    public static String resolveCountryCode(Context context, String timeZoneId) throws IOException {
        String region;
        try {
            region = android.icu.util.TimeZone.getRegion(timeZoneId);
        } catch (IllegalArgumentException e) {
            return "";
        } catch (RuntimeException e) {
            // Any other ICU failure is reported as the IOException the method declares.
            throw new IOException(e);
        }
        // "001" is ICU's world region, which it gives for zones that no country owns, such as
        // Etc/UTC.
        return "001".equals(region) ? "" : region;
    }
}
