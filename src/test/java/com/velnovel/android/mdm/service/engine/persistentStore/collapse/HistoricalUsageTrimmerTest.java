package com.velnovel.android.mdm.service.engine.persistentStore.collapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.util.JsonPreferenceUtil;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.ServiceTestSupport;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class HistoricalUsageTrimmerTest {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private ServiceController<MyDataManagerService> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    private static long daysAgo(int days, long timeOfDay) {
        // Midnight UTC of the day that many days back, plus timeOfDay. For example daysAgo(10, 10
        // * HOUR) is 10:00 UTC ten days ago.
        return (System.currentTimeMillis() / DAY - days) * DAY + timeOfDay;
    }

    /**
     * Records ingress only, so each row's ingress_usage equals its bytes.
     */
    private static void use(PlanConfig plan, long timestamp, long bytes) {
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setUsageTimestamp(new Date(timestamp));
        usage.setIngressUsage(bytes);
        assertTrue(PersistentStoreManager.getInstance().createUsage(usage));
    }

    /**
     * Lists rows in [from, to) as minutes after from and their ingress. "600min:9" is a row at
     * 10:00 holding 9.
     */
    private static String rows(long from, long to) {
        StringBuilder result = new StringBuilder();
        try (Cursor c = PersistentStoreManager.getInstance().getHelper().getReadableDatabase().rawQuery(
                "SELECT timestamp, ingress_usage FROM usage WHERE timestamp >= ? AND timestamp < ? ORDER BY timestamp",
                new String[]{String.valueOf(from), String.valueOf(to)})) {
            while (c.moveToNext()) {
                result.append((c.getLong(0) - from) / 60000).append("min:").append(c.getLong(1)).append(' ');
            }
        }
        return result.toString().trim();
    }

    @Test
    public void screenOffWhileChargingCollapsesOldRowsAndTrimsPastTheRetention() throws Exception {
        controller = ServiceTestSupport.start();
        ISyncService sync = ServiceTestSupport.bindSync(controller.get());
        // Terms are accepted first; the preferences and plan below are written through the bound
        // sync service.
        sync.acceptTermsOfService(true);
        // As the settings screen keeps them: hourly rows for a month, usage for three months.
        JsonPreferenceUtil.writePreference("hourly_usage_data_limit", new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 1),
                HistoricalUsageInterval.class, sync);
        JsonPreferenceUtil.writePreference("historical_usage_data_limit", new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 3),
                HistoricalUsageInterval.class, sync);

        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        use(plan, daysAgo(150, 10 * HOUR), 1);                  // past the retention
        use(plan, daysAgo(70, 10 * HOUR + 5 * 60000), 2);        // older than the hourly limit: one daily row
        use(plan, daysAgo(70, 14 * HOUR + 40 * 60000), 3);
        use(plan, daysAgo(10, 10 * HOUR + 5 * 60000), 4);        // older than a week: hourly rows
        use(plan, daysAgo(10, 10 * HOUR + 40 * 60000), 5);
        use(plan, daysAgo(10, 12 * HOUR + 1), 6);
        long recent = System.currentTimeMillis() - HOUR;          // this week: kept as it is
        use(plan, recent, 7);
        use(plan, recent + 60000, 8);

        Application app = RuntimeEnvironment.getApplication();
        // The charging state is set by a sticky broadcast, so it can still be read when the
        // screen-off broadcast is handled.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));

        // The trimming is not done when the broadcast returns, so the test waits. The 10:05 and
        // 10:40 rows (4 + 5) become one row at 10:00 holding 9. The row 1 ms after 12:00 stays in
        // its own hour as 720min:6.
        TestEngine.await(() -> rows(daysAgo(10, 0), daysAgo(9, 0)).equals("600min:9 720min:6"));
        // The 10:05 and 14:40 rows (2 + 3) become a single row at midnight holding 5.
        assertEquals("0min:5", rows(daysAgo(70, 0), daysAgo(69, 0)));
        // Nothing is left before 100 days ago; the 150-day-old row is past the three-month
        // retention.
        assertEquals("", rows(0, daysAgo(100, 0)));
        // Both rows from the last hour are still separate.
        assertEquals(2, rows(recent, recent + HOUR).split(" ").length);
    }
}
