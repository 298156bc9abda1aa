package com.velnovel.android.mdm.common.sdk.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velnovel.android.mdm.common.util.PeriodBoundary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Period arithmetic of plans and alert rules, computed in the default time zone.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanPeriodTest {
    private TimeZone saved;

    /**
     * at() and the code under test both use the default zone, so fixing it keeps the expected
     * instants the same on any machine.
     */
    @Before
    public void zone() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    /**
     * The default zone is JVM-wide, so it is restored for the tests that follow.
     */
    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    private static Date at(int year, int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        // Clears the milliseconds as well. set() leaves them at the current time's value, which
        // would break the equality checks.
        cal.clear();
        // Calendar months count from 0, so a month given from 1 is shifted down.
        cal.set(year, month - 1, day, hour, 0, 0);
        return cal.getTime();
    }

    private static PlanConfig plan(IntervalTypeEnum type, int count, boolean recurring, Date start) {
        PlanConfig plan = new PlanConfig();
        plan.setIsConfigured(true);
        plan.setIsRecurring(recurring);
        plan.setIntervalType(type);
        plan.setIntervalCount(count);
        plan.setStartDate(start);
        plan.setPlanModeType(PlanModeTypeEnum.Mobile);
        return plan;
    }

    @Test
    public void monthlyPlanStartedOnThe31stFollowsTheMonthEnds() {
        PlanConfig plan = plan(IntervalTypeEnum.Monthly, 1, true, at(2026, 1, 31, 0));

        // Periods start 31 Jan, 28 Feb, 31 Mar, 30 Apr. A short month clamps the day, and the next
        // period returns to the 31st instead of staying on the 28th.
        assertEquals(at(2026, 2, 28, 0), plan.clampToPeriodBoundary(at(2026, 3, 1, 12), PeriodBoundary.StartBoundary));
        // An end boundary is the next period's start minus one millisecond.
        assertEquals(at(2026, 3, 31, 0).getTime() - 1,
                plan.clampToPeriodBoundary(at(2026, 3, 1, 12), PeriodBoundary.EndBoundary).getTime());
        assertEquals(at(2026, 3, 31, 0), plan.clampToPeriodBoundary(at(2026, 3, 31, 10), PeriodBoundary.StartBoundary));
        assertEquals(at(2026, 4, 30, 0).getTime() - 1,
                plan.clampToPeriodBoundary(at(2026, 4, 2, 10), PeriodBoundary.EndBoundary).getTime());
        // before the plan starts, its first period is meant
        assertEquals(at(2026, 1, 31, 0), plan.clampToPeriodBoundary(at(2025, 12, 1, 0), PeriodBoundary.StartBoundary));
        assertNull("recurring plans never expire", plan.getExpirationDate());

        // an adjustment counts only within its own period
        plan.setUsageLimitAdjustment(500);
        plan.setUsageLimitAdjustmentDate(at(2026, 3, 5, 0));
        // The adjustment dated 5 March lies in the period 28 Feb to 31 Mar. It counts up to the
        // end of that period and no longer from 31 March on.
        assertEquals(500, plan.getPlanAdjustmentValueAtTime(at(2026, 3, 30, 23)));
        assertEquals(0, plan.getPlanAdjustmentValueAtTime(at(2026, 3, 31, 0)));
    }

    @Test
    public void oneTimeWeeklySharedPlanExpiresAfterItsWeeks() {
        SharedPlanPlanConfig plan = new SharedPlanPlanConfig();
        plan.setIsConfigured(true);
        plan.setIsRecurring(false);
        plan.setIntervalType(IntervalTypeEnum.Weekly);
        plan.setIntervalCount(2);
        plan.setStartDate(at(2026, 1, 28, 9));

        // Two weeks from 28 Jan 09:00 end at 11 Feb 09:00, and the plan's last instant is one
        // millisecond before that.
        assertEquals(at(2026, 2, 11, 9).getTime() - 1, plan.getExpirationDate().getTime());
        assertTrue(plan.isActiveAtTime(at(2026, 2, 11, 8)));
        assertFalse(plan.isActiveAtTime(at(2026, 2, 11, 9)));
        // A one-time plan has a single period, so a time long after it still clamps to its start.
        assertEquals(at(2026, 1, 28, 9), plan.clampToPeriodBoundary(at(2026, 6, 1, 0), PeriodBoundary.StartBoundary));
    }

    @Test
    public void samePeriodTestComparesTheCurrentCycles() {
        PlanConfig january = plan(IntervalTypeEnum.Monthly, 1, true, at(2026, 1, 15, 0));
        PlanConfig june = plan(IntervalTypeEnum.Monthly, 1, true, at(2026, 6, 15, 0));
        PlanConfig dayLater = plan(IntervalTypeEnum.Monthly, 1, true, at(2026, 6, 16, 0));
        // The current cycles are compared: the 15th matches the 15th of another month, the 16th
        // does not.
        assertTrue(january.isBillingPeriodEquivalentTo(june));
        assertFalse(january.isBillingPeriodEquivalentTo(dayLater));

        PlanConfig weekly = plan(IntervalTypeEnum.Weekly, 1, true, at(2026, 1, 5, 0));
        PlanConfig weeklyLater = plan(IntervalTypeEnum.Weekly, 1, true, at(2026, 3, 2, 0));
        // 5 Jan to 2 Mar is 56 days, exactly eight weeks, so the weekly cycles coincide.
        assertTrue("both Monday-aligned", weekly.isBillingPeriodEquivalentTo(weeklyLater));
    }

    @Test
    public void alertRuleCountsItsOwnIntervalFromThePlanStart() {
        PlanConfig plan = plan(IntervalTypeEnum.Monthly, 1, true, at(2026, 1, 31, 0));
        plan.setUsageLimitAdjustment(300);
        plan.setUsageLimitAdjustmentDate(at(2026, 3, 2, 0));

        AlertRule weekly = new AlertRule();
        weekly.setPlanConfig(plan);
        weekly.setIsAlignedToPlan(false);
        weekly.setIntervalType(IntervalTypeEnum.Weekly);
        weekly.setInterval(1);
        // weeks from Sat 31 Jan: the week of 2 March starts on Sat 28 Feb
        assertEquals(at(2026, 2, 28, 0), weekly.clampToPeriodBoundary(at(2026, 3, 2, 10), PeriodBoundary.StartBoundary));
        // Before the plan start, the rule's weeks continue backwards, so the week holding 30 Jan
        // starts on 24 Jan.
        assertEquals(at(2026, 1, 24, 0), weekly.clampToPeriodBoundary(at(2026, 1, 30, 0), PeriodBoundary.StartBoundary));
        // A rule with its own interval gets no plan adjustment, although the adjustment date lies
        // in its week of 28 Feb.
        assertEquals(0, weekly.getAssociatedPlanAdjustmentValueAtTime(at(2026, 3, 2, 10)));

        AlertRule aligned = new AlertRule();
        aligned.setPlanConfig(plan);
        aligned.setIsAlignedToPlan(true);
        // An aligned rule takes the plan's monthly period, 28 Feb to 31 Mar, and with it the
        // plan's adjustment.
        assertEquals(at(2026, 3, 31, 0).getTime() - 1,
                aligned.clampToPeriodBoundary(at(2026, 3, 2, 10), PeriodBoundary.EndBoundary).getTime());
        assertEquals(300, aligned.getAssociatedPlanAdjustmentValueAtTime(at(2026, 3, 2, 10)));
    }
}
