package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.PeriodBoundary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class GraphScreenTest {

    @Test
    public void monthlyHistoryShowsOneBarPerDayOfStoredUsage() throws Exception {
        ISyncService sync = UsageScreenSupport.engine();
        PlanConfig mobile = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        long now = System.currentTimeMillis();
        // This is the start of the plan's current period.
        long periodStart = mobile.clampToPeriodBoundary(new Date(now), PeriodBoundary.StartBoundary).getTime();
        // Each pair is {timestamp, bytes}. Two entries fall in the last minutes and one an hour
        // after the period started.
        long[][] stored = {{now - 60000, 1000}, {now - 120000, 500}, {periodStart + 3600000, 3000}};
        Map<Long, Long> expected = new TreeMap<>();
        for (long[] usage : stored) {
            UsageScreenSupport.store(mobile, sync.fetchAllAppVersions().get(0), usage[1], 0L, usage[0]);
            // Usage on the same day sums into one bar, keyed by the start of that day.
            expected.merge(DateUtils.getDayStart(new Date(usage[0])).getTime(), usage[1], Long::sum);
        }
        // the time scale the interval selector keeps for this screen
        sync.updatePreference(GraphActivity.class.getName() + " Time Scale", IntervalTypeEnum.Monthly.name());

        GraphActivity graph = UsageScreenSupport.open(ActivityType.Graph);
        // The monthly scale is drawn from daily data.
        assertEquals(IntervalTypeEnum.Daily, graph.getFetchIntervalType());
        Map<Long, Long> bars = new TreeMap<>();
        // Only the mobile plan's series is compared, one bar per day.
        for (IUsageSeries series : graph.getSeriesList())
            if (series.getPlanMode() == PlanModeTypeEnum.Mobile)
                for (IUsageStat stat : series.getStats(UsageFilterEnum.NonZeroRatedOnly))
                    bars.put(stat.getDate().getTime(), stat.getBytesTotal());
        assertEquals(expected, bars);
    }
}
