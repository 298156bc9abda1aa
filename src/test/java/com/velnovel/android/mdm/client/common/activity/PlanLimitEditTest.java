package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.BinaryUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class PlanLimitEditTest {

    @Test
    public void aSavedPlansLimitAloneIsEditedAndSavedWithItsOwnStartDate() throws Exception {
        ISyncService sync = PlanScreens.engine();
        PlanConfig saved = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        // A configured 2 GiB plan exists before the screen opens.
        saved.setIsConfigured(true);
        saved.setUsageLimit(2 * BinaryUnit.Gibibyte.getBytes());
        assertTrue(sync.updatePlan(saved));
        // The start date is read back after saving, to compare with the one kept after the edit.
        long start = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0).getStartDate().getTime();

        SetPlanActivity screen = SetPlanTest.open(4); // My plans -> the plan's card -> edit
        SetPlanTest.field(SetPlanTest.form(screen), R.id.row_data_limit).setText("3"); // in the limit's unit, GiB
        assertTrue(SetPlanTest.saveEnabled(screen));
        // savePlan reports whether the plan was saved.
        assertTrue(screen.savePlan());

        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        assertEquals(3 * BinaryUnit.Gibibyte.getBytes(), plan.getUsageLimit());
        // Editing only the limit keeps the plan's own start date.
        assertEquals(start, plan.getStartDate().getTime());
    }
}
