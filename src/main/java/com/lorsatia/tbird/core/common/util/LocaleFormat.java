/*
 * Formats with Locale.US so digits and decimal separators do not vary with the device locale.
 */
package com.lorsatia.tbird.core.common.util;

import java.util.Locale;

public final class LocaleFormat {
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
