package com.lorsatia.appsupport.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsWatcherTest {

    @Test
    public void grantingUsageAccessReturnsToTheWaitingActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Once usage access is granted, the watcher is expected to start the named activity.
        new UsageStatsWatcher(Activity.class.getName(), activity).startWatching();

        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Runs pending main-thread work so the watcher can react to the new mode before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Usage access granted", ShadowToast.getTextOfLatestToast());
    }
}
