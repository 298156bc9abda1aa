package com.velnovel.android.mdm.service.engine.persistentStore.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.WifiNetwork;
import com.velnovel.android.mdm.service.engine.common.types.ImportStage;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LegacyImportTest {

    private static void createLegacyDatabase(File file, long usageTime) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE operators (_id INTEGER, plan_id INTEGER, mcc TEXT, mnc TEXT)");
        db.execSQL("INSERT INTO operators VALUES (3, 7, '310', '260')");
        db.execSQL("CREATE TABLE plans (plan_id INTEGER, obsolete TEXT, sim_mcc TEXT, sim_mnc TEXT, subscriber_id TEXT,"
                + " phone_number TEXT, net_type TEXT, roam_allowed TEXT, data_limit INTEGER, \"offset\" INTEGER,"
                + " data_limit_used_date TEXT, system_added TEXT, interval_type INTEGER, interval_hours INTEGER, start_date TEXT)");
        db.execSQL("INSERT INTO plans VALUES (7, 'false', '310', '260', 'legacy-imsi', NULL, 'mobile', 'false', 2048,"
                + " 0, NULL, 'false', 2, 48, '2020-01-01 00:00:00.0')");
        db.execSQL("CREATE TABLE alerts (plan_id INTEGER, name TEXT, enabled TEXT, threshold INTEGER, percentage TEXT)");
        db.execSQL("INSERT INTO alerts VALUES (7, 'ninety', 'true', 90, 'true')");
        db.execSQL("CREATE TABLE location (id INTEGER, latitude INTEGER, longitude INTEGER, granularity INTEGER)");
        db.execSQL("INSERT INTO location VALUES (5, 47000000, 8000000, 4)");
        db.execSQL("CREATE TABLE packages (id INTEGER, uid INTEGER, package_name TEXT, app_name TEXT, version TEXT)");
        db.execSQL("INSERT INTO packages VALUES (9, 10001, 'com.example.mail', 'Mail', '2.0')");
        db.execSQL("CREATE TABLE wifi (id INTEGER, bssid TEXT, ssid TEXT, public TEXT)");
        db.execSQL("INSERT INTO wifi VALUES (4, '00:11:22:33:44:55', 'cafe', '1')");
        db.execSQL("CREATE TABLE data_usage (timestamp INTEGER, operator_id INTEGER, package_id INTEGER, location_id INTEGER,"
                + " wifi_id INTEGER, rx_bytes INTEGER, tx_bytes INTEGER, time_zone_offset INTEGER)");
        db.execSQL("INSERT INTO data_usage VALUES (" + usageTime + ", 3, 9, 5, NULL, 300, 20, 0)");
        db.execSQL("INSERT INTO data_usage VALUES (" + (usageTime + 60000) + ", 3, 9, 5, NULL, 100, 80, 0)");
        db.setVersion(64);
        db.close();
    }

    @Test
    public void importsAnOlderDatabaseWhenItsFileIsPresent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long usageTime = System.currentTimeMillis() - 3 * 86400000L;
        createLegacyDatabase(new File(app.getApplicationInfo().dataDir, "databases/mbm.db"), usageTime);
        final PersistentStoreManager store = PersistentStoreManager.getInstance();
        store.execute(TestEngine.create(app));

        assertEquals(ImportStage.SynchronousImportComplete, store.getStore());

        PlanConfig plan = null;
        for (PlanConfig candidate : store.fetchAllPlans()) {
            if (candidate.getUsageLimit() == 2048) {
                plan = candidate;
            }
        }
        List<PlanConfig> plans = java.util.Collections.singletonList(plan);
        assertEquals(PlanModeTypeEnum.Mobile, plan.getPlanModeType());
        assertEquals(2048, plan.getUsageLimit());
        assertEquals(IntervalTypeEnum.Daily, plan.getIntervalType());
        assertEquals(2, plan.getIntervalCount());
        assertEquals("legacy-imsi", plan.getSubscriber().getHashedIMSI());
        AlertRule rule = store.fetchAlertRuleForPlanConfigByName(plan, "ninety");
        assertEquals(90, rule.getThreshold());
        WifiNetwork wifi = store.fetchWifiNetworkByBssidAndSsid("00:11:22:33:44:55", "cafe");
        assertTrue(wifi.getIsPublic());
        assertEquals(1, store.fetchAllLocations().size());

        store.closeStore();
        TestEngine.await(() -> ImportStage.AsynchronousImportComplete.name()
                .equals(store.getPersistentValue("import_legacy_database_status", "")));
        assertEquals(500, store.fetchTotalUsage(0, System.currentTimeMillis(), plans, UsageFilterEnum.All, UsageCategoryEnum.Data));
    }

    @Test
    public void theImportProgressIsThePartOfTheHistoryAlreadyWalkedBack() {
        // As the import loads it: the earliest legacy usage, no stored face time bound, then the
        // position moving back from its start.
        UsagePercentageTracker tracker = new UsagePercentageTracker();
        tracker.setStartUsage(0);
        tracker.setStartLimit(Long.MAX_VALUE);
        tracker.setCurrentUsage(4 * 86400000L);
        tracker.setCurrentUsage(86400000L);
        assertEquals(75, tracker.getPercentUsed());
    }

    @Test
    public void aRestoredPlanTakesOnlyTheAlertsOfItsOwnRoamingKind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getApplicationInfo().dataDir, "databases/mbm.db");
        createLegacyDatabase(file, System.currentTimeMillis() - 3 * 86400000L);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("INSERT INTO plans VALUES (8, 'false', '310', '260', 'legacy-imsi', NULL, 'mobile', 'true', 512,"
                + " 0, NULL, 'false', 2, 48, '2020-01-01 00:00:00.0')");
        db.execSQL("INSERT INTO alerts VALUES (8, 'abroad', 'true', 50, 'true')");
        db.close();
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        store.execute(TestEngine.create(app));

        assertEquals(ImportStage.SynchronousImportComplete, store.getStore());

        PlanConfig home = null;
        PlanConfig roaming = null;
        for (PlanConfig plan : store.fetchAllPlans()) {
            if (plan.getUsageLimit() == 2048) {
                home = plan;
            } else if (plan.getUsageLimit() == 512) {
                roaming = plan;
            }
        }
        assertEquals(PlanModeTypeEnum.Roaming, roaming.getPlanModeType());
        assertNull(store.fetchAlertRuleForPlanConfigByName(home, "abroad"));
        assertNull(store.fetchAlertRuleForPlanConfigByName(roaming, "ninety"));
    }
}
