package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.PlanScreens.dialog;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.engineWithMobilePlan;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.firstCard;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.idle;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.open;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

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
public class ClearPlanTest {

    @Test
    public void aClearedPlanLeavesTheList() throws Exception {
        ISyncService sync = engineWithMobilePlan();
        PlanActivity activity = open(PlanActivity.class, new Intent());

        // Item 1 of the first card's overflow menu clears the plan.
        pick(firstCard(activity), "overflowMenu", 1);
        idle();
        // The dialog's right button confirms the clear.
        dialog(activity).getDialog().findViewById(R.id.right_button).performClick();
        idle();
        // The plan stays in the store and is only marked not configured, so index 0 still exists.
        assertFalse(sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0).getIsConfigured());
        activity.onUsageUpdated(); // the engine's next regular usage update reloads the plans
        idle();
        // With no plan configured, the list shows its empty view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }
}
