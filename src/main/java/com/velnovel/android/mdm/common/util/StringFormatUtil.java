/*
 * Small string helpers: Locale.US formatting, so numbers do not follow the device locale, and
 * joining values with a separator.
 */
package com.velnovel.android.mdm.common.util;

import java.util.Locale;

public final class StringFormatUtil {

    public StringFormatUtil() {}

    public static String format(final String format, final Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * The parts' string values, one after another, with the separator between them.
     */
    public static String concat(final String separator, final Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            // Each part goes through StringBuilder.append(Object), so a null part appears as
            // "null".
            builder.append(parts[i]);
        }
        return builder.toString();
    }
}
