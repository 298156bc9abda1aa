package com.velnovel.android.mdm.common.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DataRolloverUtilTest {
    private TimeZone saved;
    private final List<String> calls = new ArrayList<>();
    private long earliestUsage;

    /** The service side answers the two queries the rollover needs: earliest usage and usage in a span. */
    private final ISyncService service = (ISyncService) Proxy.newProxyInstance(ISyncService.class.getClassLoader(),
            new Class<?>[]{ISyncService.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "fetchEarliestUsageDate":
                        return earliestUsage;
                    case "fetchTotalUsage":
                        calls.add(new Date((Long) args[0]) + " - " + new Date((Long) args[1]));
                        return 300L;
                    default:
                        throw new AssertionError(method.getName());
                }
            });

    @Before
    public void zone() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DataRolloverUtil.clearCache();
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    private static Date at(int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2026, month - 1, day, 0, 0, 0);
        return cal.getTime();
    }

    private static PlanConfig rolloverPlan() {
        PlanConfig plan = new PlanConfig();
        plan.setIsConfigured(true);
        plan.setIsRecurring(true);
        plan.setIsRollover(true);
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        plan.setStartDate(at(1, 15));
        plan.setUsageLimit(1000);
        return plan;
    }

    @Test
    public void unusedAllowanceOfThePreviousPeriodRollsOver() {
        earliestUsage = at(1, 20).getTime();
        assertEquals(700, DataRolloverUtil.getRolloverAmount(rolloverPlan(), service, at(3, 20).getTime()));
        assertEquals("[" + at(2, 15) + " - " + at(3, 15) + "]", calls.toString());

        // the previous period counts with its own adjustment
        DataRolloverUtil.clearCache();
        PlanConfig adjusted = rolloverPlan();
        adjusted.setUsageLimitAdjustment(-200);
        adjusted.setUsageLimitAdjustmentDate(at(2, 16));
        assertEquals(900, DataRolloverUtil.getRolloverAmount(adjusted, service, at(3, 20).getTime()));
    }

    @Test
    public void noRolloverWithoutAFullPreviousPeriod() {
        earliestUsage = at(2, 20).getTime();
        assertEquals(0, DataRolloverUtil.getRolloverAmount(rolloverPlan(), service, at(3, 20).getTime()));

        PlanConfig plain = rolloverPlan();
        plain.setIsRollover(false);
        earliestUsage = at(1, 20).getTime();
        assertEquals(0, DataRolloverUtil.getRolloverAmount(plain, service, at(3, 20).getTime()));
        assertEquals(0, calls.size());
    }
}
