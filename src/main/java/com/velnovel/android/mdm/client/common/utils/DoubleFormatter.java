/*
 * Passes a double to String.format and returns the string it produces, with the lint check for an
 * implicit default locale suppressed.
 */
package com.velnovel.android.mdm.client.common.utils;

import android.annotation.SuppressLint;

public final class DoubleFormatter {

    @SuppressLint("DefaultLocale")
    public static String formatDouble(double doubleToFormat) {
        return String.format("", doubleToFormat);
    }
}
