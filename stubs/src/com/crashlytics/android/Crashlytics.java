// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics SDK, not served by any registry):
// only the members the app calls. Keys are kept in memory, logs and exceptions go to logcat; it never throws.
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    public static void setString(String key, String value) {
        if (key != null && value != null) KEYS.put(key, value);
    }

    public static void setLong(String key, long value) {
        if (key != null) KEYS.put(key, value);
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * Only logs to logcat; the real SDK records a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception " + KEYS, throwable);
    }
}
