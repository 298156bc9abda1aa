/*
 * Splits the SIM operator string from TelephonyManager into its country part (MCC) and network
 * part (MNC), returning null when the telephony service is absent or the string is shorter than
 * five characters.
 */
package com.lorsatia.tbird.core.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorsatia.tbird.core.engine.platform.util.DebugLog;

public final class CarrierUtil {

    /**
     * Returns MobileCountryCode (MCC) from {@link TelephonyManager#getSimOperator()}; <code>null</code> if unavailable.
     */
    public static String getMobileCountryCode(Context context) {
        return getCarrierPart(context, 0);
    }

    /**
     * Returns MobileNetworkCode (MNC) from {@link TelephonyManager#getSimOperator()}; <code>null</code> if unavailable.
     */
    public static String getMobileNetworkCode(Context context) {
        return getCarrierPart(context, 1);
    }

    /**
     * mccMnc selects the part: 0 gives the first three characters and 1 gives the remainder, while
     * any other value returns null; for example "310260" yields "310" for 0 and "260" for 1.
     */
    private static String getCarrierPart(Context context, int mccMnc) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        DebugLog.debug("NetworkUtil", "getSystemService() -> TELEPHONY_SERVICE");
        if (telephonyManager != null) {
            String simCarrierId = telephonyManager.getSimOperator();
            // Five characters is the shortest string holding a three-character country part plus
            // at least two more.
            if (!TextUtils.isEmpty(simCarrierId) && (simCarrierId.length() >= 5)) {
                if (mccMnc == 0) {
                    return simCarrierId.substring(0, 3);
                } else if (mccMnc == 1) {
                    return simCarrierId.substring(3, simCarrierId.length());
                }
            }
        }
        return null;
    }

}
