package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.service.ServiceTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ShadowAppOpsCallbacks keeps UsageStatsWatcher's stop from cutting off the engine's listeners
 * when the mode flips below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTetheringManager.class, ShadowAppOpsCallbacks.class})
public class UsageAccessGateTest {

    @Test
    public void grantingUsageAccessMovesOnToThePhonePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is set before launch, so the launcher routes through the gate.
        RemoteConfigManager.uapGateStatus = 1; // the remote config's soft gate (its default 3 skips the gate)
        ResolveInfo settings = new ResolveInfo(); // the system's usage-access page, as a device has it
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "UsageAccessSettingsActivity";
        // Registered so that ACTION_USAGE_ACCESS_SETTINGS resolves in Robolectric's package
        // manager, as it does on a device.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settings);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Usage access starts denied, which sends the launcher to UapGateActivity.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ServiceTestSupport.bindSync(AppStarter.bindEngine()).acceptTermsOfService(true);
        AppStarter.start(AppStarter.launcherIntent());
        Intent gateIntent = AppStarter.awaitScreen();
        assertEquals(UapGateActivity.class.getName(), gateIntent.getComponent().getClassName());
        Activity gate = AppStarter.start(gateIntent);
        AppStarter.nextScreen();

        gate.findViewById(R.id.btn_give_permission).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, AppStarter.awaitScreen().getAction());
        // Setting the mode fires the app-ops mode listeners, and that callback is what starts the
        // gate again.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Intent back = AppStarter.awaitScreen(); // the gate's watcher brings it back
        assertEquals(UapGateActivity.class.getName(), back.getComponent().getClassName());
        AppStarter.start(back);
        Intent next = AppStarter.awaitScreen();
        assertEquals(PermissionGateActivity.class.getName(), next.getComponent().getClassName());
        // The permission gate is told which screen to continue to once it passes.
        assertEquals(WelcomeActivity.class.getName(), next.getStringExtra("activity.to.launch"));
    }
}
