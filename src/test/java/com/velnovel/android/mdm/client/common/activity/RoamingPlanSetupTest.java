package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.field;
import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.form;
import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.planconfig.BaseSetPlanFragment;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.service.ServiceTestSupport;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class RoamingPlanSetupTest {

    @Test
    public void aRoamingPlanIsSavedWithItsLimitAndStartDate() throws Exception {
        ISyncService sync = ServiceTestSupport.bindSync(AppStarter.bindEngine());
        sync.acceptTermsOfService(true);
        // The setup type is a value SetPlanActivity reads; this test then checks the roaming plan.
        SetPlanActivity screen = open(2);
        BaseSetPlanFragment form = form(screen);

        field(form, R.id.row_data_limit).setText("300");
        // The start-date row is tapped first, so the date answer below goes to that row.
        form.getView().findViewById(R.id.row_cycle_start_date).findViewById(R.id.dropdown).performClick();
        Calendar first = Calendar.getInstance();
        // Calendar.MONTH is zero-based and is passed unchanged, as a date picker reports it. The
        // day is the 1st of the current month.
        form.onDateSet(null, first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1); // as the date picker answers
        assertTrue(screen.savePlan());

        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Roaming).get(0);
        assertTrue(plan.getIsConfigured());
        // 300 MiB is 300 × 1048576 = 314572800 bytes.
        assertEquals(300L * BinaryUnit.Mebibyte.getBytes(), plan.getUsageLimit());
        // No billing cycle is picked, so the plan is expected to be monthly.
        assertEquals(IntervalTypeEnum.Monthly, plan.getIntervalType());
        Calendar start = Calendar.getInstance();
        start.setTime(plan.getStartDate());
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
    }
}
