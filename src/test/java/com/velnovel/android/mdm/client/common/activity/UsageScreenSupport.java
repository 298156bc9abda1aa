package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.ServiceTestSupport;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The engine with the terms accepted, usage stored through the app's store, and a screen opened as the drawer opens it. */
final class UsageScreenSupport {

    /**
     * Static helpers only; never instantiated.
     */
    private UsageScreenSupport() {
    }

    /**
     * The database must answer within 20000 before anything is bound or stored; a timeout fails
     * here, not later in a screen test.
     */
    static ISyncService engine() throws Exception {
        MyDataManagerService service = AppStarter.bindEngine();
        assertTrue(service.checkDatabaseConnection(20000));
        ISyncService sync = ServiceTestSupport.bindSync(service);
        // Accepting the terms first keeps a later opened screen from depending on the terms state.
        sync.acceptTermsOfService(true);
        return sync;
    }

    /**
     * ingress and egress are stored as given; when is milliseconds since the epoch.
     */
    static void store(PlanConfig plan, AppVersion app, long ingress, long egress, long when) {
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setAppVersion(app);
        usage.setUsageTimestamp(new Date(when));
        usage.setIngressUsage(ingress);
        usage.setEgressUsage(egress);
        // A failed insert fails the test here rather than showing up later as an empty screen.
        assertTrue(PersistentStoreManager.getInstance().createUsage(usage));
    }

    /** A device with a usage-access settings page, so that access can be missing. */
    static void usageAccessSettingsPage() {
        // Any resolvable activity will do; only the fact that the intent resolves matters.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "UsageAccessSettings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), info);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(ActivityType type) throws Exception {
        // The drawer label goes in the same extra the drawer uses, so the screen opens as if
        // chosen there.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type.getActivityClass())
                .putExtra("activity_drawer_id", type.getLabel());
        Activity activity = AppStarter.start(intent);
        // 20 idles of 50 ms give one second of main looper time for posted and delayed loading.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // The caller picks T; if it is not the type's activity class, the cast fails at the call
        // site.
        return (T) activity;
    }

    static String text(View root, int id) {
        // Fails with a ClassCastException if the id is not a TextView, and a NullPointerException
        // if the id is not found.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
