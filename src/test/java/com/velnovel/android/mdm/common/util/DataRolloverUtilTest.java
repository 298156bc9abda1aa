package com.velnovel.android.mdm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.ServiceTestSupport;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** The rollover as the alarms and the alarm dialog ask for it: through the service's own ISyncService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class DataRolloverUtilTest {
    private TimeZone saved;
    private ServiceController<MyDataManagerService> controller;
    private ISyncService sync;

    @Before
    public void start() throws Exception {
        saved = TimeZone.getDefault();
        // Fixed so the periods do not depend on the machine's zone. stop() restores it because the
        // default zone is JVM-wide.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The rollover cache is static and would otherwise carry amounts over from an earlier
        // test.
        DataRolloverUtil.clearCache();
        controller = ServiceTestSupport.start();
        sync = ServiceTestSupport.bindSync(controller.get());
        sync.acceptTermsOfService(true);
    }

    @After
    public void stop() {
        controller.destroy();
        TimeZone.setDefault(saved);
    }

    private static Date at(int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2026, month - 1, day, 0, 0, 0);
        return cal.getTime();
    }

    private PlanConfig rolloverPlan() throws Exception {
        // Takes the Mobile plan the service already holds and saves the changes through
        // updatePlan, so the service works with these values.
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        plan.setIsConfigured(true);
        plan.setIsRecurring(true);
        plan.setIsRollover(true);
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        plan.setStartDate(at(1, 15));
        plan.setUsageLimit(1000);
        assertTrue(sync.updatePlan(plan));
        return plan;
    }

    private static void use(PlanConfig plan, Date when, long bytes) {
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setUsageTimestamp(when);
        usage.setIngressUsage(bytes);
        assertTrue(PersistentStoreManager.getInstance().createUsage(usage));
    }

    @Test
    public void unusedAllowanceOfThePreviousPeriodRollsOver() throws Exception {
        PlanConfig plan = rolloverPlan();
        use(plan, at(1, 20), 100);   // before the previous period: only makes it a full one
        use(plan, at(2, 20), 300);   // the previous period, Feb 15 - Mar 15
        use(plan, at(3, 16), 50);    // the current period
        ServiceTestSupport.awaitStoreNotices(); // the rows reach the store's cached totals before a total is read
        // The limit of 1000 minus the 300 used in the previous period leaves 700. The 100 and the
        // 50 outside that period do not count.
        assertEquals(700, DataRolloverUtil.getRolloverAmount(plan, sync, at(3, 20).getTime()));

        // the previous period counts with its own adjustment
        DataRolloverUtil.clearCache();
        plan.setUsageLimitAdjustment(-200);
        plan.setUsageLimitAdjustmentDate(at(2, 16));
        // With the -200 adjustment dated in the previous period, the result is 1000 - 300 + 200 =
        // 900, so a negative adjustment raises the rollover.
        assertEquals(900, DataRolloverUtil.getRolloverAmount(plan, sync, at(3, 20).getTime()));
    }

    @Test
    public void noRolloverWithoutAFullPreviousPeriod() throws Exception {
        PlanConfig plan = rolloverPlan();
        use(plan, at(2, 20), 300);
        // With no usage before 15 Feb, the previous period is not a full one, so nothing rolls
        // over.
        assertEquals(0, DataRolloverUtil.getRolloverAmount(plan, sync, at(3, 20).getTime()));

        use(plan, at(1, 20), 100);
        // Even with a full previous period, a plan without rollover gets 0.
        plan.setIsRollover(false);
        assertEquals(0, DataRolloverUtil.getRolloverAmount(plan, sync, at(3, 20).getTime()));
    }
}
