package com.velnovel.android.mdm.common.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ForecastUtilTest {
    /**
     * Milliseconds in a day. The tests run in UTC, where every day has exactly this length.
     */
    private static final long DAY = 86400000L;
    private TimeZone saved;

    @Before
    public void zone() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    private static Date at(int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2026, month - 1, day, hour, 0, 0);
        return cal.getTime();
    }

    private static PlanConfig januaryPlan() {
        PlanConfig plan = new PlanConfig();
        plan.setIsConfigured(true);
        plan.setIsRecurring(true);
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        plan.setStartDate(at(1, 1, 0));
        return plan;
    }

    @Test
    public void forecastAndDailyAllowance() {
        PlanConfig plan = januaryPlan();
        Date now = at(1, 11, 12);

        // 1100 bytes used since 1 January: about 100 a day for the 20.5 days left
        Date lookback = ForecastUtil.getAdjustedRolloverDate(plan, now, at(1, 1, 0));
        assertEquals(at(1, 1, 0), lookback);
        // 1100 over the 11 days from 1 Jan to 11 Jan is 100 a day, and 1100 + 20.5 * 100 = 3150,
        // within 1.
        assertEquals(3150, ForecastUtil.forecastFromAverage(plan, now, lookback, 1100, 1100), 1);

        // 2100 bytes left over today and the 20 days after it
        assertEquals(100, ForecastUtil.scaleUsageByDayFraction(plan, now, 2100));
        // -1 stands for unlimited and is passed through unscaled.
        assertEquals("unlimited stays unlimited", -1, ForecastUtil.scaleUsageByDayFraction(plan, now, -1));
        assertEquals("the last day gets all that is left", 700,
                ForecastUtil.scaleUsageByDayFraction(plan, at(1, 31, 12), 700));
    }

    @Test
    public void lookbackIsOneWeekNearThePeriodEnd() {
        // A passed date inside the window is kept, as 1 Jan is in forecastAndDailyAllowance. One
        // 40 days before the period start is cut back to the window.
        PlanConfig plan = januaryPlan();
        // Near the period end, the lookback is one week rather than the whole period since 1 Jan.
        assertEquals(at(1, 22, 0), ForecastUtil.getAdjustedRolloverDate(plan, at(1, 28, 12), at(1, 1, 0)));
        // with 21 days left, the window reaches back 21 days from the end of today
        assertEquals(at(1, 12, 0).getTime() - 1 - 21 * DAY,
                ForecastUtil.getAdjustedRolloverDate(plan, at(1, 11, 12), new Date(at(1, 1, 0).getTime() - 40 * DAY)).getTime());
    }
}
