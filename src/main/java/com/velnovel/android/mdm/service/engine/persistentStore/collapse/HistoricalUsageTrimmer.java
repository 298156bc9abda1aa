/*
 * Trims and collapses stored usage history on a background AsyncTask, and picks retention
 * intervals from the free storage space. collapseAsync starts the task, which runs three checks
 * against the AlertRuleStore in a fixed order: historical trim, age trim and hourly collapse. Each
 * check calls UsageCollapser when the stored data is older than its limit. The class coordinates
 * with UsageCollapser through that class's running flag and stop-request flag. The tier tables map
 * free storage space to an interval, and a count of -1 is returned when no tier matches.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.collapse;

import android.os.AsyncTask;

import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.JsonPreferenceUtil;
import com.velnovel.android.mdm.common.util.Logger;
import com.velnovel.android.mdm.common.util.PeriodBoundary;
import com.velnovel.android.mdm.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.service.engine.MdmEngine;
import com.velnovel.android.mdm.service.engine.common.interfaces.dao.AlertRuleStore;

import java.util.Date;

public class HistoricalUsageTrimmer {

    private HistoricalUsageTrimmer() {
    }

    private static volatile HistoricalUsageTrimmer instance;

    public static HistoricalUsageTrimmer getInstance() {
        if (instance == null) {
            synchronized (HistoricalUsageTrimmer.class) {
                if (instance == null) {
                    instance = new HistoricalUsageTrimmer();
                }
            }
        }

        return instance;
    }

    /**
     * Returns without starting a new task while UsageCollapser reports that it is running.
     */
    public final void collapseAsync(AlertRuleStore alertRuleStore) {
        Logger.format("--> performAsyncCollapsing");

        if (UsageCollapser.isRunning()) {
            return;
        }

        new AsyncCollapseTask().execute(alertRuleStore);
    }

    /**
     * Only sets the stop request. Nothing here waits for the running collapse to end.
     */
    public static void stopTrimming() {
        Logger.format("--> shouldStopTrimming");

        if (UsageCollapser.isRunning()) {
            UsageCollapser.setStopRequested(true);
        }

        Logger.format("<-- shouldStopTrimming");
    }

    public final HistoricalUsageInterval getSmallTierInterval(boolean isAvailable) {
        if (isAvailable) {
            return findTierInterval(smallTiers);
        } else {
            return new HistoricalUsageInterval(IntervalTypeEnum.Monthly, -1);
        }
    }

    public final HistoricalUsageInterval getDataTierInterval(boolean isAvailable) {
        if (isAvailable) {
            return findTierInterval(dataTiers);
        } else {
            return new HistoricalUsageInterval(IntervalTypeEnum.Monthly, -1);
        }
    }

    /**
     * Returns the interval of the first band where min is less than or equal to free space and
     * free space is less than max. For example, with 300 MB free, the data tiers give Monthly 3
     * and the small tiers give Monthly 1. If free space matches no band, for instance when it is
     * negative, the result is Monthly with a count of -1.
     */
    private static HistoricalUsageInterval findTierInterval(TierBand[] tiers) {
        HistoricalUsageInterval result = new HistoricalUsageInterval(IntervalTypeEnum.Monthly,
                -1);
        long bytesAvailable = com.velnovel.android.mdm.common.util.CommonUtils.getAvailableStorage();

        for (TierBand band : tiers) {
            if (band.minBytes <= bytesAvailable && band.maxBytes > bytesAvailable) {
                result = band.interval;
                break;
            }
        }

        return result;
    }

    /**
     * Stored start times default to 0 when they are absent, so a value that was never written
     * falls below the threshold and triggers a collapse. If both collapses run, the method returns
     * the result of the second call.
     */
    private static boolean needsHourlyCollapse(AlertRuleStore alertRuleStore) {
        boolean needsCollapse = false;

        long nextHourlyCollapseStartTime = alertRuleStore.getLongValue(
                "next_hourly_collapse_start_time", 0L);

        HistoricalUsageInterval hourlyLimit = JsonPreferenceUtil.readPreference("hourly_usage_data_limit",
                HistoricalUsageInterval.class,
                MdmEngine.getInstance().getService().getSyncService());
        // A missing preference or a negative interval count skips the daily collapse entirely.
        if (hourlyLimit != null && hourlyLimit.getIntervalCount() >= 0) {

            long nextDailyCollapseStartTime = alertRuleStore.getLongValue("next_daily_collapse_start_time", 0L);

            // Check if daily row are outside collapse interval + one buffer
            long hourlyCollapseThreshold =
                    DateUtils.getDayStart(new Date()).getTime()
                            - (7 * 86400 * 1000) - (86400 * 1000);

            if (nextDailyCollapseStartTime < hourlyCollapseThreshold) {
                // Starts the period boundary the configured number of intervals before now. For
                // example, with Weekly and a count of 2, the start is two weeks back.
                Date startDate = DateUtils.addIntervals(new Date(), hourlyLimit.getIntervalType(),
                        hourlyLimit.getIntervalCount() * -1,
                        PeriodBoundary.StartBoundary);
                needsCollapse = UsageCollapser.collapseUsage(alertRuleStore.getHelper(),
                        2, startDate.getTime());
            }
        }

        // Check if hourly row are outside collapse interval + one buffer
        long hourlyCollapseThreshold =
                DateUtils.getDayStart(new Date()).getTime()
                        - (7 * 86400 * 1000) - (86400 * 1000);

        // The threshold is the start of today minus 691,200,000 ms: 604,800,000 ms for seven days
        // plus 86,400,000 ms for one buffer day.
        if (nextHourlyCollapseStartTime < hourlyCollapseThreshold) {
            // The hourly collapse starts seven days before the start of today, so one day inside
            // the threshold that triggered it.
            long collapesStartTime = DateUtils.getDayStart(new Date()).getTime()
                    - (7 * 86400 * 1000);
            needsCollapse = UsageCollapser.collapseUsage(alertRuleStore.getHelper(),
                    1,
                    collapesStartTime);
        }

        return needsCollapse;
    }

    private static boolean needsHistoricalTrim(AlertRuleStore alertRuleStore) {
        boolean needsCollapse = false;

        HistoricalUsageInterval dataLimit = JsonPreferenceUtil.readPreference("historical_usage_data_limit",
                HistoricalUsageInterval.class,
                MdmEngine.getInstance().getService().getSyncService());

        // As with the hourly limit, a missing preference or a negative count means no trim.
        if (dataLimit != null && dataLimit.getIntervalCount() >= 0) {
            Date firstSeenHistoricUsageStartDate = alertRuleStore.fetchEarliestUsageDate(alertRuleStore.fetchAllPlans(),
                    UsageCategoryEnum.Data, false);
            long firstSeenHistoricUsageStartDateMillis = firstSeenHistoricUsageStartDate.getTime();
            Date historicUsageDataLimitDate = DateUtils.addIntervals(new Date(), dataLimit.getIntervalType(),
                    dataLimit.getIntervalCount() * -1, PeriodBoundary.StartBoundary);

            // An earliest date of 0 ms is taken to mean no usage data, and no trim is made.
            if (firstSeenHistoricUsageStartDateMillis != 0
                    && firstSeenHistoricUsageStartDateMillis < historicUsageDataLimitDate.getTime()) {

                needsCollapse = UsageCollapser.trimHistoricalUsage(alertRuleStore.getHelper(),
                        historicUsageDataLimitDate.getTime());
            }
        }

        return needsCollapse;
    }

    private static boolean needsAgeTrim(AlertRuleStore alertRuleStore) {
        boolean needsCollapse;

        long oneWeekAgoInMillis =
                DateUtils.getDayStart(new Date()).getTime()
                        - (7 * 86400 * 1000);

        Date lastUsageDate = alertRuleStore.fetchEarliestUsageStatDate(alertRuleStore.fetchAllPlans());
        // Trims only when the earliest stat is more than seven days older than the start of today.
        // An earliest date of 0 ms is taken to mean there are no stats.
        if (lastUsageDate.getTime() != 0
                && lastUsageDate.getTime() < oneWeekAgoInMillis) {
            needsCollapse = UsageCollapser.trimUsageBefore(alertRuleStore.getHelper(),
                    oneWeekAgoInMillis);
        } else {
            needsCollapse = false;
        }

        return needsCollapse;
    }

    /**
     * Converts megabytes to bytes using long arithmetic, so a maximum of Integer.MAX_VALUE MB does
     * not overflow. For example, 500 MB becomes 524,288,000 bytes.
     */
    final class TierBand {
        final long minBytes;
        final long maxBytes;
        final HistoricalUsageInterval interval;

        TierBand(long minMb, long maxMb, HistoricalUsageInterval interval) {
            this.minBytes = minMb * 1024 * 1024;
            this.maxBytes = maxMb * 1024 * 1024;
            this.interval = interval;
        }
    }

    /**
     * Bands are checked in array order, and each band's max is the next band's min. Exactly 500 MB
     * free therefore falls in the second band, which is Monthly 6.
     */
    private final TierBand[] dataTiers =  new TierBand[]{
            new TierBand(0, 500, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 3)),
            new TierBand(500, 1024, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 6)),
            new TierBand(1024, Integer.MAX_VALUE, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, -1))
    };

    private final TierBand[] smallTiers = new TierBand[]{
            new TierBand(0, 250, new HistoricalUsageInterval(IntervalTypeEnum.Weekly, 1)),
            new TierBand(250, 500, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 1)),
            new TierBand(500, Integer.MAX_VALUE, new HistoricalUsageInterval(IntervalTypeEnum.Monthly, -1))
    };

    /**
     * Clean up the historical usage data
     */
    private final class AsyncCollapseTask extends AsyncTask<AlertRuleStore, Void, Boolean> {

        private AsyncCollapseTask() {
        }

        @Override
        protected final Boolean doInBackground(AlertRuleStore... alertRuleStore) {
            // The non-short-circuit & makes all three checks run every time, in the order written.
            // The result is true only if every check returned true.
            boolean result = needsHistoricalTrim(alertRuleStore[0])
                    & needsAgeTrim(alertRuleStore[0])
                    & needsHourlyCollapse(alertRuleStore[0]);
            // The result is only logged. onPostExecute takes no action on it.
            Logger.format("<-- AsyncCollapseTask::doInBackground (%s)", String.valueOf(result));
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
        }
    }
}
