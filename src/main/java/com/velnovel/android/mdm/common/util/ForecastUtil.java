/*
 * Projects a plan's data usage to the end of its current period. Each projection combines usage so
 * far with the time left in the period, which the private helpers derive from
 * IPlanConfig.clampToPeriodBoundary. The rate comes either from extrapolating usage since the
 * period began or from an average per millisecond that is supplied or computed.
 * getAdjustedRolloverDate limits how far back a usage fetch window reaches.
 */
package com.velnovel.android.mdm.common.util;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.util.Date;

public final class ForecastUtil {

    public static long scaleUsageByDayFraction(IPlanConfig plan, Date timeNow, long objUsage) {
        // -1 is passed back unchanged rather than scaled.
        if (objUsage == -1)
            return objUsage;
        
        Date dayStart = DateUtils.clampToIntervalBoundary(timeNow, IntervalTypeEnum.Daily, 1, null, PeriodBoundary.StartBoundary);
        // Today's span is trimmed to the plan period, so a period that starts or ends mid-day
        // counts only its own part of the day.
        long spanStart = Math.max(dayStart.getTime(), periodStart(plan, timeNow).getTime());
        long spanEnd = Math.min(dayStart.getTime() + DateUtils.MILLISECONDS_IN_DAY, periodEnd(plan, timeNow).getTime());
        // today's span within the plan period, relative to the time left in the period plus today's elapsed part
        long timeRemaining = timeRemainingInPeriod(plan, timeNow) + (timeNow.getTime() - spanStart);
        
        // Example: usage 900, today's span 12 h, and time remaining of 24 h left plus 6 h already
        // elapsed today, 30 h in all, give 900 × 12 / 30 = 360.
        return (long)(objUsage * ((float)(spanEnd - spanStart) / timeRemaining));
    }
    
    public static long projectUsage(IPlanConfig plan, Date timeNow, long objAdjUsage) {
        double usageRatio = usageRatio(plan, timeNow, objAdjUsage);
        long timeLeft = timeRemainingInPeriod(plan, timeNow);
        // Linear extrapolation, usage per elapsed millisecond times the milliseconds left.
        // Example: 2 GB used over 10 days with 20 days left projects 6 GB.
        return (long)(objAdjUsage + timeLeft * usageRatio);
    }

    public static long forecastWithAverage(IPlanConfig plan, Date timeNow, long objAdjUsage, double averageUsage) {
        long timeRemainingInPlanPeriod = timeRemainingInPeriod(plan, timeNow);
        String message = "Forecast getForecastUsageWithoutAdjustment. averageUsage: " + averageUsage + ". timeRemainingInPlanPeriod: " + timeRemainingInPlanPeriod
                + ". totalUsageFromPlanStartDate: " + objAdjUsage;

        return (long)(objAdjUsage + timeRemainingInPlanPeriod * averageUsage);
    }
    public static long forecastFromAverage(IPlanConfig plan, Date timeNow, Date fetchTimeTillTheDayEnd, long objAdjUsage, long totalUsageTillFetchDate) {
        // The averaging window runs from the fetch time to the end of today.
        long timeBetween = DateUtils.getDayEnd(timeNow).getTime() - fetchTimeTillTheDayEnd.getTime();
        // A window of zero or less gives an average of 0, so the forecast then equals current
        // usage.
        double averageUsage = getAverageUsagePerMills(totalUsageTillFetchDate, timeBetween);

        return forecastWithAverage(plan, timeNow, objAdjUsage, averageUsage);

    }

    public static Date getAdjustedRolloverDate(IPlanConfig plan, Date timeNow, Date fetchTime){
        long daysRemainingInPlan = daysRemaining(plan, timeNow);
        // 1 ms past the point seven days before the end of the current day
        Date home = new Date(DateUtils.getDayEnd(timeNow).getTime() - (604800000L - 1));
        Date adjustedFetchDate = DateUtils.getDayStart(fetchTime);

        // If the fetch lies at least seven days back, adjust the lookback window
        if (adjustedFetchDate.getTime() <= home.getTime()) {
            // Lock onto the plan period length
            if (daysRemainingInPlan > 7){
                // begin N days before the end of the current day to match plan period length
                adjustedFetchDate = new Date(Math.max(DateUtils.getDayEnd(timeNow).getTime() - daysRemainingInPlan * DateUtils.MILLISECONDS_IN_DAY, adjustedFetchDate.getTime()));
            } else {
                // if we have less than a week left in the plan, just lock the lookback at a baseline
                adjustedFetchDate = DateUtils.getDayStart(home);
            }
        }
        // A fetch date within the last seven days comes back as the start of its own day, with no
        // further adjustment.
        return adjustedFetchDate;
    }


    private static double usageRatio(IPlanConfig plan, Date timeNow, long adjUsage) {
        long timeElapsed = elapsedInPeriod(plan, timeNow);
        // At the exact start of a period timeElapsed is 0, so the double division gives infinity
        // or NaN.
        return (double)adjUsage / timeElapsed;
    }
    
    private static long timeRemainingInPeriod(IPlanConfig plan, Date timeNow) {
        // Clamped between 0 and one full period length, so a time at or past the period end gives
        // 0.
        return Math.max(0, Math.min(plan.getPlanPeriodDuration(), periodEnd(plan, timeNow).getTime() - timeNow.getTime()));
    }

    private static long daysRemaining(IPlanConfig plan, Date timeNow){
        long usageLimitPeriodPlain = timeRemainingInPeriod(plan, timeNow);
        return Math.round(usageLimitPeriodPlain / DateUtils.MILLISECONDS_IN_DAY + 0.5);
    }

    
    private static long elapsedInPeriod(IPlanConfig plan, Date timeNow) {
        // The same clamp on the elapsed side: 0 before the period start and at most one period
        // length.
        return Math.max(0, Math.min(plan.getPlanPeriodDuration(), timeNow.getTime() - periodStart(plan, timeNow).getTime()));
    }
    
    private static Date periodStart(IPlanConfig plan, Date timeNow) {
        return clampToBoundary(plan, timeNow, PeriodBoundary.StartBoundary);
    }
    
    private static Date periodEnd(IPlanConfig plan, Date timeNow) {
        return clampToBoundary(plan, timeNow, PeriodBoundary.EndBoundary);
    }
    
    private static Date clampToBoundary(IPlanConfig plan, Date date, PeriodBoundary boundary) {
        return plan.clampToPeriodBoundary(date, boundary);
    }

    private static double getAverageUsagePerMills(long totalUsageTillFetchDate, long timeInBetween) {
        double averageUsagePerMills = 0;
        if (timeInBetween > 0){
            // Usage divided by the window length in milliseconds.
            averageUsagePerMills = (double)totalUsageTillFetchDate/(double)(timeInBetween);
        }
        String message = "Forecast. getAverageUsagePerMills timeInBetween: " + timeInBetween
                + ". totalUsageTillFetchDate : " + totalUsageTillFetchDate;
        return averageUsagePerMills;
    }
}
