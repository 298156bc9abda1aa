package com.velnovel.android.mdm.common.util;

import java.util.Locale;

public final class StringFormatUtil {

    public StringFormatUtil() {}

    public static String format(final String format, final Object... args) {
        return String.format(Locale.US, format, args);
    }
}
