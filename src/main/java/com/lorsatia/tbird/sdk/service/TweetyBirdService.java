package com.lorsatia.tbird.sdk.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorsatia.tbird.core.DefaultEngineBridge;
import com.lorsatia.tbird.core.EngineBridge;
import com.lorsatia.tbird.core.JobCallback;
import com.lorsatia.tbird.core.common.entities.Configuration;
import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.common.util.DataConsentHelper;
import com.lorsatia.tbird.sdk.TweetyBird;
import com.lorsatia.tbird.sdk.controller.CollectionController;

/**
 * Service mode (before Android O): keeps the engine running in a service instead of the hourly
 * job; the watchdog starts it again when it was stopped.
 */
public class TweetyBirdService extends Service implements JobCallback {
    /**
     * The live instance: set in onCreate, cleared in onDestroy. isRunning and handleIntent go
     * through it.
     */
    private static TweetyBirdService running;
    private EngineBridge core;

    public static void start(Context context) {
        context.startService(new Intent(context, TweetyBirdService.class));
    }

    /** Starts the service when the app's consent allows collection, else stops it. */
    public static void refresh(Context context) {
        DataConsentState state = TweetyBird.getDataConsent(context);
        // Without a stored consent state the service is stopped.
        if (state != null && DataConsentHelper.isIntelligenceAllowed(state)) {
            start(context);
        } else {
            context.stopService(new Intent(context, TweetyBirdService.class));
        }
    }

    public static boolean isRunning() {
        return running != null;
    }

    public static void handleIntent(Intent intent) {
        TweetyBirdService service = running;
        // Intents before onCreate, after onDestroy, or with no engine (no configuration) are
        // dropped.
        if (service != null && service.core != null) {
            service.core.handleIntent(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        Configuration config = CollectionController.getConfiguration(this);
        // Without a configuration the service runs with no engine and ignores intents.
        if (config != null) {
            if (config.isRunAsForeground()) {
                // The notification uses BASE_ID as its id and the app's own icon.
                startForeground(TweetyBird.BASE_ID, new Notification.Builder(this)
                        .setSmallIcon(getApplicationInfo().icon).build());
            }
            core = new DefaultEngineBridge(config);
            core.scheduleJob(this, false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (core != null) {
            // The engine is flushed before its reference is dropped.
            core.flush();
            core = null;
        }
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public void onJobDone(boolean success) {
        // The service keeps the engine; the next run comes from the engine's own timers.
    }

    @Override
    public boolean isDebugCommand() {
        return false;
    }
}
