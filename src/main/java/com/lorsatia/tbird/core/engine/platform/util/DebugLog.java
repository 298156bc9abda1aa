package com.lorsatia.tbird.core.engine.platform.util;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's log: every level goes to the platform log under the caller's tag.
 */
public final class DebugLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void reportError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
