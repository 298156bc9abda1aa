package com.velnovel.android.mdm.common.util;

/**
 * Lenient int parsing for codes read from the platform and the server (MCC/MNC, settings).
 */
public final class IntParseUtils {
    private IntParseUtils() {
    }

    /** The trimmed string as an int, 0 when it is null or no int. */
    public static int parseOrZero(String s) {
        if (s == null) return 0;
        try {
            // Surrounding spaces are allowed; a value outside the int range gives 0, like any
            // other non-number.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isInteger(String s) {
        // Accepts exactly what parseOrZero accepts.
        if (s == null) return false;
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
