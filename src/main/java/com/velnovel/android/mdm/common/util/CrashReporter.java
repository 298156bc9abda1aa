/*
 * Thin static wrapper over Crashlytics, which init starts through Fabric together with NDK crash
 * capture. Only logWithElapsedTime checks that Fabric is initialized before calling Crashlytics.
 */
package com.velnovel.android.mdm.common.util;

import android.content.Context;
import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

/**
 * Wrapper class for Fabric
 */
public final class CrashReporter {

    public static void init(Context context) {
        Fabric.with(context, new Crashlytics(), new CrashlyticsNdk());
    }

    public static void setCustomValue(String key, String value) {
        Crashlytics.setString(key, value);
    }

    public static void logExceptionWithPrefix(Exception e, String logPrefix) {
        // Only the prefix and the message are logged as text; no stack trace is recorded, unlike
        // logException.
        Crashlytics.log(logPrefix + " Exception: " + e.getMessage());
    }

    public static void logException(Throwable throwable) {
        Crashlytics.logException(throwable);
    }
    
    public static void logWithElapsedTime(String message) {
        if (Fabric.isInitialized()) {
            Crashlytics.log(message);
            Crashlytics.setLong("Elapsed Real Time", SystemClock.elapsedRealtime());
        }
    }
}
