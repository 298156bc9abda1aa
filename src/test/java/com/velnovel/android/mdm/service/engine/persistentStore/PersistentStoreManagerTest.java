package com.velnovel.android.mdm.service.engine.persistentStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.entities.WifiNetwork;
import com.velnovel.android.mdm.service.ServiceTestSupport;
import com.velnovel.android.mdm.service.engine.persistentStore.migrations.V710ToV720Migration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.InflaterInputStream;

@RunWith(RobolectricTestRunner.class)
public class PersistentStoreManagerTest {
    private static final long DAY = 86400000L;

    private Application app;
    private PersistentStoreManager store;

    @Before
    public void openStore() {
        app = RuntimeEnvironment.getApplication();
        store = PersistentStoreManager.getInstance();
        store.execute(TestEngine.create(app));
        store.updatePersistentContext("terms_of_use_accepted", "1");
    }

    static PlanConfig savePlan(PersistentStoreManager store) {
        MobileNetwork network = new MobileNetwork();
        network.setMcc("310");
        network.setMnc("260");
        assertTrue(store.createMobileNetwork(network));
        MobileSubscriber subscriber = new MobileSubscriber();
        subscriber.setHashedIMSI("subscriber-1");
        subscriber.setHomeNetwork(network);
        assertTrue(store.createMobileSubscriber(subscriber, false));
        PlanConfig plan = new PlanConfig();
        plan.setSubscriber(subscriber);
        plan.setPlanModeType(PlanModeTypeEnum.Mobile);
        plan.setUsageCategory(UsageCategoryEnum.Data);
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        plan.setStartDate(new Date(0));
        plan.setUsageLimit(5000);
        assertTrue(store.createPlanConfig(plan));
        return plan;
    }

    static Usage usage(PlanConfig plan, long timestamp, long ingress, long egress) {
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setUsageTimestamp(new Date(timestamp));
        usage.setIngressUsage(ingress);
        usage.setEgressUsage(egress);
        return usage;
    }

    @Test
    public void createsTheDatabaseAtItsVersionAndReadsEntitiesBack() {
        assertEquals(910, store.getHelper().getReadableDatabase().getVersion());
        assertTrue(app.getDatabasePath("mdm.db").exists());

        PlanConfig plan = savePlan(store);
        MobileSubscriber subscriber = store.fetchMobileSubscriber("subscriber-1");
        assertEquals("310", subscriber.getHomeNetwork().getMcc());
        // The subscriber's plan comes first, then the default plans the store adds for it.
        List<PlanConfig> plans = store.fetchPlansForMobileSubscriber(subscriber);
        assertEquals(4, plans.size());
        assertEquals(5000, plans.get(0).getUsageLimit());

        AlertRule rule = new AlertRule();
        rule.setPlanConfig(plan);
        rule.setRuleName("half");
        rule.setEnabled(true);
        rule.setRuleType(RuleTypeEnum.PercentageThreshold);
        rule.setThreshold(50);
        rule.setIntervalType(IntervalTypeEnum.Monthly);
        assertTrue(store.createAlertRule(rule));
        assertEquals(50, store.fetchAlertRuleForPlanConfigByName(plan, "half").getThreshold());

        WifiNetwork wifi = new WifiNetwork();
        wifi.setBssid("00:11:22:33:44:55");
        wifi.setSsid("home");
        assertTrue(store.createWifiNetwork(wifi));
        assertEquals(wifi.getId(), store.fetchWifiNetworkByBssidAndSsid("00:11:22:33:44:55", "home").getId());

        long now = System.currentTimeMillis();
        assertTrue(store.createUsage(usage(plan, now - 1000, 100, 50)));
        assertTrue(store.createUsage(usage(plan, now - 2 * DAY, 7, 3)));
        List<PlanConfig> planList = Collections.singletonList(plan);
        assertEquals(160, store.fetchTotalUsage(0, now, planList, UsageFilterEnum.All, UsageCategoryEnum.Data));
        assertEquals(150, store.fetchTotalUsage(now - DAY, now, planList, UsageFilterEnum.All, UsageCategoryEnum.Data));
    }

    @Test
    public void plansWhoseIdsRunTogetherAlikeKeepTheirOwnCachedTotals() throws Exception {
        List<PlanConfig> plans = new ArrayList<>();
        plans.add(savePlan(store));
        while (plans.size() < 12) {
            PlanConfig next = new PlanConfig(plans.get(0));
            next.setId(0);
            assertTrue(store.createPlanConfig(next));
            plans.add(next);
        }
        long now = System.currentTimeMillis();
        store.createUsage(usage(plans.get(0), now - 1000, 100, 0));
        store.createUsage(usage(plans.get(1), now - 1000, 20, 0));
        store.createUsage(usage(plans.get(11), now - 1000, 5, 0));
        store.getHelper().enableCaches();
        ServiceTestSupport.awaitStoreNotices();

        // Plans 1 and 2 together, then plan 12 alone: their ids read "12" either way when run together.
        assertEquals(12, plans.get(11).getId());
        assertEquals(120, store.fetchTotalUsage(0, now, plans.subList(0, 2), UsageFilterEnum.All, UsageCategoryEnum.Data));
        assertEquals(5, store.fetchTotalUsage(0, now, plans.subList(11, 12), UsageFilterEnum.All, UsageCategoryEnum.Data));
    }

    @Test
    public void deletingAPlanRemovesItsUsageRulesAndRow() {
        PlanConfig plan = savePlan(store);
        AlertRule rule = new AlertRule();
        rule.setPlanConfig(plan);
        rule.setRuleName("limit");
        rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
        rule.setIntervalType(IntervalTypeEnum.Monthly);
        store.createAlertRule(rule);
        store.createUsage(usage(plan, System.currentTimeMillis() - 1000, 10, 10));

        assertTrue(store.deletePlanConfigUsage(plan));
        assertTrue(store.deletePlanConfig(plan));

        assertTrue(store.fetchAllPlans().isEmpty());
        assertNull(store.fetchAlertRuleForPlanConfigByName(plan, "limit"));
        assertEquals(0, count(store.getHelper().getReadableDatabase(), "usage"));
    }

    @Test
    public void upgradesAnOlderDatabaseThroughTheMigrations() {
        PlanConfig plan = savePlan(store);
        store.createUsage(usage(plan, System.currentTimeMillis() - 1000, 40, 2));
        SQLiteDatabase db = store.getHelper().getWritableDatabase();
        db.execSQL("CREATE TABLE telephony_log (id INTEGER PRIMARY KEY)");

        // What the open helper runs when it finds a version-900 file.
        store.getHelper().onUpgrade(db, store.getHelper().getConnectionSource(), 900, 910);

        assertEquals(0, count(db, "sqlite_master WHERE name = 'telephony_log'"));
        assertEquals(1, count(db, "usage WHERE ingress_usage = 40 AND plan_config_id = " + plan.getId()));
    }

    @Test
    public void upgradingFrom710KeepsTheDeviceCountWhenThePlanCostIsAlreadyStored() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE available_plan (id INTEGER PRIMARY KEY, cost FLOAT NOT NULL, is_my_plan SMALLINT NOT NULL)");
        db.execSQL("INSERT INTO available_plan (cost, is_my_plan) VALUES (25.0, 1)");
        db.execSQL("CREATE TABLE persistent_context (id INTEGER PRIMARY KEY, key VARCHAR NOT NULL, value VARCHAR NOT NULL, UNIQUE (key))");
        db.execSQL("INSERT INTO persistent_context (key, value) VALUES ('my_plan_cost', '20.0')");

        V710ToV720Migration.upgrade(db);

        assertEquals(1, count(db, "available_plan WHERE device_count = 0"));
        assertEquals(1, count(db, "persistent_context WHERE key = 'my_plan_cost' AND value = '25.0'"));
        db.close();
    }

    @Test
    public void extractsAZlibCopyWithTheUsageOfTheRange() throws Exception {
        PlanConfig plan = savePlan(store);
        long now = System.currentTimeMillis();
        store.createUsage(usage(plan, now - 1000, 1, 1));
        store.createUsage(usage(plan, now - 10 * DAY, 2, 2));

        String path = PersistentStoreManager.extractDatabase(now - DAY, now);
        assertTrue(path, path.endsWith(".zlib"));

        File copy = new File(app.getCacheDir(), "extract.db");
        try (InputStream in = new InflaterInputStream(new FileInputStream(path));
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        SQLiteDatabase extract = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, count(extract, "usage"));
        assertEquals(1, count(extract, "plan_config"));
        assertEquals(0, count(extract, "sqlite_master WHERE name = 'upgrade_mapping'"));
        extract.close();
    }

    static int count(SQLiteDatabase db, String from) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + from, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
