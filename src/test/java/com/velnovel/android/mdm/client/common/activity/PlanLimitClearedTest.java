package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class PlanLimitClearedTest {

    @Test
    public void aTypedThenClearedLimitLeavesSaveOff() throws Exception {
        ISyncService sync = PlanScreens.engine();
        SetPlanActivity screen = SetPlanTest.open(1);
        EditText limit = SetPlanTest.field(SetPlanTest.form(screen), R.id.row_data_limit);
        limit.setText("3072");
        SetPlanTest.pick(SetPlanTest.form(screen), R.id.row_billing_cycle, 1); // weekly: its start day is set
        // Save turns on only once both the limit and the cycle's start day are set.
        assertTrue(SetPlanTest.saveEnabled(screen));
        // Clearing the limit must turn save off again.
        limit.setText("");

        assertFalse(SetPlanTest.saveEnabled(screen));
        // savePlan refuses, and the plan stays unconfigured.
        assertFalse(screen.savePlan());
        assertFalse(sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0).getIsConfigured());
    }
}
