package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.PlanScreens.engineWithMobilePlan;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.util.DataRolloverUtil;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class DataRolloverTest {

    @Test
    public void rolloverTurnedOnCarriesLastCyclesUnusedData() throws Exception {
        ISyncService sync = engineWithMobilePlan();
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        Date cycleStart = DateUtils.getCurrentPeriodStart(plan);
        Calendar start = Calendar.getInstance();
        start.setTime(cycleStart);
        // Starting two months back makes the previous cycle a complete one.
        start.add(Calendar.MONTH, -2);
        plan.setStartDate(start.getTime()); // two full cycles ago
        plan.setUsageLimitAdjustmentDate(start.getTime());
        sync.updatePlan(plan);
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setAppVersion(sync.fetchAllAppVersions().get(0));
        // One day (86400000 ms) before the current cycle starts puts this usage in the previous
        // cycle.
        usage.setUsageTimestamp(new Date(cycleStart.getTime() - 86400000L));
        // Ingress and egress add to 1500000000 bytes used last cycle. The 500000000 asserted below
        // is the part of the limit left unused.
        usage.setIngressUsage(1200000000L);
        usage.setEgressUsage(300000000L);
        PersistentStoreManager.getInstance().createUsage(usage);

        DataRolloverActivity activity = open(DataRolloverActivity.class,
                new Intent().putExtra("ARG_PLAN_MODE_TYPE", (android.os.Parcelable) PlanModeTypeEnum.Mobile));
        CheckBox box = activity.findViewById(R.id.checkbox);
        View row = box;
        // The checkbox itself takes no tap. The walk climbs to the first parent with a click
        // listener, which is the row a finger taps.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();

        assertTrue(box.isChecked());
        PlanConfig saved = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        assertTrue(saved.getIsRollover());
        // Turning rollover on carries what was left of last cycle's data.
        assertEquals(500000000L, DataRolloverUtil.getRolloverAmount(saved, sync));
    }
}
