package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.battery.BatteryNotificationBroadcastReceiver;
import com.velnovel.android.mdm.client.common.battery.BatteryNotificationScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BatteryWhitelistTest {

    /** Opens the link as a browser does: the manifest's intent filter picks the screen. */
    private static DeepLinkReceiverActivity openLink(String link) {
        // Links opened by a browser carry CATEGORY_BROWSABLE, and the intent filter must accept
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Checks the manifest's routing, not only the screen's own handling.
        assertEquals(DeepLinkReceiverActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(DeepLinkReceiverActivity.class, intent).setup().get();
    }

    @Test
    public void requestWhitelistLinkAsksTheSystemForTheExemption() {
        DeepLinkReceiverActivity activity = openLink("mydatamanager://requestwhitelist/request");

        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The system's exemption request takes the app as a package: URI.
        assertEquals("package:" + activity.getPackageName(), request.getDataString());
        // The link screen starts the request and closes itself, leaving no screen of its own
        // behind.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contextScreenLinkOpensTheWhitelistScreenAndOtherLinksNothing() {
        Intent screen = shadowOf(openLink("mydatamanager://requestwhitelist/show_context_screen")).getNextStartedActivity();
        assertEquals(BatteryWhitelistActivity.class.getName(), screen.getComponent().getClassName());

        // Another scheme matches no activity through the manifest. The screen is then built with
        // it directly, to show that it starts nothing and still closes.
        Intent otherLink = new Intent(Intent.ACTION_VIEW, Uri.parse("otherapp://requestwhitelist/request"));
        assertEquals(null, RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(otherLink, 0));
        DeepLinkReceiverActivity other = Robolectric.buildActivity(DeepLinkReceiverActivity.class, otherLink).setup().get();
        assertEquals(null, shadowOf(other).getNextStartedActivity());
        assertTrue(other.isFinishing());
    }

    @Test
    public void whitelistScreenOpensTheSettingsAndClosesOnceExempted() {
        ActivityController<BatteryWhitelistActivity> controller = Robolectric.buildActivity(BatteryWhitelistActivity.class).setup();
        BatteryWhitelistActivity activity = controller.get();
        assertFalse(activity.isFinishing());

        // The positive button opens the general settings list, not the per-app request.
        activity.findViewById(R.id.btn_positive).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        PowerManager powerManager = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        // The exemption is granted while the screen is away. Only the resume sees it and closes
        // the screen.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onSamsungTheSamsungScreenClosesOnlyOnceItsWarningIsConfirmed() {
        // The manufacturer is "samsung", so the same link leads to the Samsung screen. Robolectric
        // resets this between tests.
        ShadowBuild.setManufacturer("samsung");
        Intent screen = shadowOf(openLink("mydatamanager://requestwhitelist/show_context_screen")).getNextStartedActivity();
        assertEquals(BatterySamsungWhitelistActivity.class.getName(), screen.getComponent().getClassName());
        BatterySamsungWhitelistActivity activity = Robolectric.buildActivity(BatterySamsungWhitelistActivity.class, screen).setup().get();

        activity.findViewById(R.id.btn_negative).performClick();
        // Runs the looper so the dialog's fragment commit has happened before the lookup by tag.
        ShadowLooper.idleMainLooper();
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BatteryIgnoreDialog");
        // Tapping the negative button alone must not close the screen; confirming in the dialog
        // does.
        assertFalse(activity.isFinishing());
        warning.getDialog().findViewById(R.id.btn2).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappedBatteryNotificationOpensTheWhitelistScreen() {
        Application app = RuntimeEnvironment.getApplication();
        new BatteryNotificationBroadcastReceiver().onReceive(app, new Intent("action.persistent.battery.notification.tapped"));

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(BatteryWhitelistActivity.class.getName(), screen.getComponent().getClassName());
        // The receiver starts the screen from a non-activity context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aFirstLaunchSchedulesTheBatteryNotificationForTheDayMark() {
        Application app = RuntimeEnvironment.getApplication();
        BatteryNotificationScheduler scheduler = new BatteryNotificationScheduler(app);
        scheduler.recordFirstLaunch();

        // True when the notification job was scheduled.
        assertTrue(scheduler.updateNotificationState());
        // Job id 7. If no such job is pending this is null, and the next line fails.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(7);
        // The job is due about a day after the first launch. The bound is 23 h, not 24, leaving
        // room for the time the test itself takes.
        assertTrue(job.getMinLatencyMillis() > TimeUnit.HOURS.toMillis(23));
    }
}
