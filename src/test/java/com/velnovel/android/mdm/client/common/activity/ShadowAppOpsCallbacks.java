package com.velnovel.android.mdm.client.common.activity;

import android.app.AppOpsManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;

/**
 * Robolectric calls the mode listeners while it walks its own listener map, so a listener that
 * stops watching from inside its callback (UsageStatsWatcher does) breaks the walk for the
 * others (the engine's). On a device the stop is a separate call to the system: done here after
 * the callbacks.
 */
@Implements(AppOpsManager.class)
public class ShadowAppOpsCallbacks extends ShadowAppOpsManager {

    /**
     * Posting delays the real removal until the main looper runs again, after Robolectric has
     * finished notifying every listener. The listener stays registered until then.
     */
    @Implementation
    @Override
    protected void stopWatchingMode(AppOpsManager.OnOpChangedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> super.stopWatchingMode(listener));
    }
}
