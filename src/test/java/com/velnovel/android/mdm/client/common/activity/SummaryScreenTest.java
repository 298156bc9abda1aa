package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.fragments.MobileSummaryFragment;
import com.velnovel.android.mdm.client.common.fragments.WifiSummaryFragment;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.PeriodBoundary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class SummaryScreenTest {

    /** The number part of a shown amount (the JVM's DecimalFormat prints ICU's significant-digit sign '@' as is). */
    private static String amount(View page, int id) {
        return UsageScreenSupport.text(page, id).replace("@", "");
    }

    @Test
    public void summaryShowsUsedRemainingDaysLeftForecastAndTheWifiPage() throws Exception {
        ISyncService sync = UsageScreenSupport.engine();
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        PlanConfig wifi = sync.fetchPlanByType(PlanModeTypeEnum.Wifi).get(0);
        long now = System.currentTimeMillis();
        UsageScreenSupport.store(plan, sync.fetchAllAppVersions().get(0), 300000000L, 100000000L, now - 60000);
        UsageScreenSupport.store(wifi, sync.fetchAllAppVersions().get(0), 100000000L, 0L, now - 60000);
        // The store adds a new row to its cached totals later, on the AsyncTask queue: a total that the
        // engine reads in between would count the row twice. Let that queue pass the rows, then change
        // the plan, which empties the cached totals.
        CountDownLatch added = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(added::countDown);
        assertTrue(added.await(20, TimeUnit.SECONDS));
        plan.setIsConfigured(true);
        plan.setUsageLimit(1000000000L);
        assertTrue(sync.updatePlan(plan));

        SummaryActivity summary = UsageScreenSupport.open(ActivityType.Summary);
        View mobile = null, wifiPage = null;
        for (Fragment f : summary.getSupportFragmentManager().getFragments()) {
            if (f instanceof MobileSummaryFragment && mobile == null) mobile = f.getView(); // the first page; roaming follows
            if (f instanceof WifiSummaryFragment) wifiPage = f.getView();
        }
        // 400 MB used of a 1000 MB plan (binary units: 381 and 572 MiB)
        assertEquals("381", amount(mobile, R.id.currentUsage));
        assertEquals("572", amount(mobile, R.id.remainingUsage));
        long left = plan.clampToPeriodBoundary(new Date(), PeriodBoundary.EndBoundary).getTime() - now;
        long days = (long) Math.ceil(left / 86400000.0);
        assertEquals(summary.getString(R.string.Summary_Plan_NDaysLeft_Lowercase, days), UsageScreenSupport.text(mobile, R.id.days_left));

        // Wi-Fi: 100 MB of the 500 MB used over both networks
        assertEquals("95", amount(wifiPage, R.id.currentUsage));
        assertEquals("20%", UsageScreenSupport.text(wifiPage, R.id.wifi_percentage));
        assertFalse(amount(wifiPage, R.id.forecastUsage).isEmpty());
        assertEquals(summary.getString(R.string.Summary_Usage_UsedThisMonth_Lowercase), UsageScreenSupport.text(wifiPage, R.id.cycleUsageDescription));
    }
}
