package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.PlanScreens.engineWithMobileCounters;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.AppRuleEntry;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.service.engine.datausage.DataUsageCollectorTest;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Zero-rate two of three apps on the mobile plan and check that the filtered total leaves out
 * their usage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class ZeroRatedAppsTest {

    @Test
    public void twoZeroRatedAppsAreLeftOutOfThePlansTotal() throws Exception {
        // Three uids get mobile counters: 10123, 10124 and 10125.
        ISyncService sync = engineWithMobileCounters(10123, 10124, 10125);

        ZeroRateAppActivity activity = open(ZeroRateAppActivity.class,
                new Intent().putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) PlanModeTypeEnum.Mobile));
        ListView list = activity.findViewById(R.id.list_view);
        // Rows are searched by package name, since their order is not fixed.
        List<AppRuleEntry> rows = activity.getSlots();
        for (int i = 0; i < rows.size(); i++) {
            String name = rows.get(i).getAppVersion().getApp().getPackageName();
            if (name.equals("com.example.app10123") || name.equals("com.example.app10124")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // The view is built again from the adapter, so the check must hold in the
                // adapter's state and not just in the clicked view.
                assertTrue(((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkbox)).isChecked());
            }
        }
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        // The clicks alone must have saved both rules; there is no save step.
        assertEquals(2, sync.fetchZeroRatedAppRulesForPlanConfig(plan).size());

        DataUsageCollectorTest.counters.put(10123, new long[]{5000, 500});
        DataUsageCollectorTest.counters.put(10124, new long[]{3000, 300});
        DataUsageCollectorTest.counters.put(10125, new long[]{2000, 200});
        // the collector's next periodic update stores the mobile deltas: 4400 + 2200 + 1100
        long start = System.currentTimeMillis() - 86400000L;
        // A one-day margin on each side of now covers the stored usage timestamps.
        long end = System.currentTimeMillis() + 86400000L;
        // Waiting for the full 7700 first means all three deltas are stored before the filtered
        // total is read.
        TestEngine.await(() -> sync.fetchTotalUsage(start, end, Arrays.asList(plan), UsageCategoryEnum.Data, UsageFilterEnum.All) == 7700, 20000);
        // 7700 − 4400 − 2200 = 1100, left from 10125 alone.
        assertEquals(1100, sync.fetchTotalUsage(start, end, Arrays.asList(plan), UsageCategoryEnum.Data, UsageFilterEnum.NonZeroRatedOnly));
    }
}
