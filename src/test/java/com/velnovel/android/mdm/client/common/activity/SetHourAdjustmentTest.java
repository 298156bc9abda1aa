package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.PlanScreens.engineWithMobilePlan;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.NumberPicker;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start hour of a local plan moved on SetHourActivity (its own class: the engine starts once per run). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class SetHourAdjustmentTest {

    @Test
    public void anAdjustmentOfThisPeriodStillCountsAfterTheStartHourMoves() throws Exception {
        ISyncService sync = engineWithMobilePlan();
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        // Calendar.set leaves the milliseconds as they were, so they are cleared on their own
        // line, giving exactly 0:00:00.000 on the 1st.
        Calendar start = Calendar.getInstance(); // a monthly plan begun two months ago, on the 1st at 0:00
        start.add(Calendar.MONTH, -2);
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1, 0, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        plan.setStartDate(start.getTime());
        // 500000000 bytes is 0.5 GB.
        plan.setUsageLimitAdjustment(500000000L);
        plan.setUsageLimitAdjustmentDate(new Date(DateUtils.getCurrentPeriodStart(plan).getTime() + 3600000L)); // this period, 1:00 on the 1st
        assertTrue(sync.updatePlan(plan));
        SetHourActivity activity = open(SetHourActivity.class, new Intent().putExtra("PLAN_CONFIG", (java.io.Serializable) plan));

        ((NumberPicker) activity.findViewById(R.id.number_picker)).setValue(6);
        activity.findViewById(R.id.button_set).performClick();

        assertEquals(500000000L, sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0).getPlanAdjustmentValueAtTime(null));
    }
}
