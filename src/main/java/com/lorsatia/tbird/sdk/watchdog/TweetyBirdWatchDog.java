package com.lorsatia.tbird.sdk.watchdog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.common.util.DataConsentHelper;
import com.lorsatia.tbird.sdk.TweetyBird;
import com.lorsatia.tbird.sdk.controller.CollectionController;
import com.lorsatia.tbird.sdk.service.TweetyBirdService;

/**
 * Service mode: an alarm every watchdog timeout that starts TweetyBirdService again.
 */
public final class TweetyBirdWatchDog {

    /**
     * The same request code, target and flags every time, so start and cancel address one
     * PendingIntent, and a repeated start replaces it.
     */
    private static PendingIntent restartIntent(Context context) {
        return PendingIntent.getService(context, TweetyBird.BASE_ID,
                new Intent(context, TweetyBirdService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void start(Context context) {
        Configuration config = CollectionController.getConfiguration(context);
        // Without a configuration the interval is one hour (3600000 ms).
        long interval = config == null ? 3600000L : config.getWatchdogTimeout();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; the first alarm comes one interval from now.
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                interval, restartIntent(context));
    }

    /** Keeps the alarm while the app's consent allows collection, else removes it. */
    public static void refresh(Context context) {
        DataConsentState state = TweetyBird.getDataConsent(context);
        if (state != null && DataConsentHelper.isIntelligenceAllowed(state)) {
            start(context);
        } else {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(restartIntent(context));
        }
    }
}
