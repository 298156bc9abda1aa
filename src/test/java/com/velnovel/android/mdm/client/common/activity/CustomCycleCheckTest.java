package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.field;
import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.form;
import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.open;
import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.planconfig.BaseSetPlanFragment;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.service.ServiceTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class CustomCycleCheckTest {

    @Test
    public void aCustomCycleWithoutItsDurationIsNotSaved() throws Exception {
        ISyncService sync = ServiceTestSupport.bindSync(AppStarter.bindEngine());
        sync.acceptTermsOfService(true);
        SetPlanActivity screen = open(1);
        BaseSetPlanFragment form = form(screen);
        // The limit is filled, so the cycle duration is the only field missing.
        field(form, R.id.row_data_limit).setText("800");
        pick(form, R.id.row_billing_cycle, 3); // custom

        // An empty duration makes savePlan return false and write nothing, so the plan stays not
        // configured.
        field(form, R.id.row_cycle_duration).setText("");
        assertFalse(screen.savePlan());
        assertFalse(sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0).getIsConfigured());

        // A custom cycle is saved as a count of days: 10 gives Daily with interval count 10.
        field(form, R.id.row_cycle_duration).setText("10");
        assertTrue(screen.savePlan());
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        assertEquals(IntervalTypeEnum.Daily, plan.getIntervalType());
        assertEquals(10, plan.getIntervalCount());
    }

    @Test
    public void aCustomCycleChosenAgainKeepsItsEnteredDuration() throws Exception {
        ISyncService sync = ServiceTestSupport.bindSync(AppStarter.bindEngine());
        sync.acceptTermsOfService(true);
        SetPlanActivity screen = open(1);
        BaseSetPlanFragment form = form(screen);
        field(form, R.id.row_data_limit).setText("800");
        pick(form, R.id.row_billing_cycle, 3); // custom
        field(form, R.id.row_cycle_duration).setText("10");
        // Switching to monthly and back must not clear the entered duration.
        pick(form, R.id.row_billing_cycle, 0); // monthly
        pick(form, R.id.row_billing_cycle, 3); // custom again, 10 still entered

        // Saves without re-entering; a count of 10 shows the earlier entry was kept.
        assertTrue(screen.savePlan());
        assertEquals(10, sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0).getIntervalCount());
    }
}
