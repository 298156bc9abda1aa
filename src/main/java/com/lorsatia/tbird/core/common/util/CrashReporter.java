/*
 * Logs the throwable's message as a warning, then hands the throwable to Crashlytics, swallowing
 * any Error or Exception from that call so a reporting failure does not reach the caller.
 */
package com.lorsatia.tbird.core.common.util;

import com.lorsatia.tbird.core.engine.platform.util.DebugLog;
import com.crashlytics.android.Crashlytics;

public final class CrashReporter {

    public static void logException(Throwable throwable) {
        DebugLog.warn("CrashlyticsHelper", DebugLog.format("<-> customCrashLog(%s)", throwable.getMessage()));
        try {
            Crashlytics.logException(throwable);
        } catch (Error ignore) {
        } catch (Exception ignore) {
        }
    }

}
