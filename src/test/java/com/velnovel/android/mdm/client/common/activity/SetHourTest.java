package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.PlanScreens.engineWithMobilePlan;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.open;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.NumberPicker;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class SetHourTest {

    @Test
    public void theChosenHourBecomesThePlansStartHour() throws Exception {
        ISyncService sync = engineWithMobilePlan();
        PlanConfig plan = sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        SetHourActivity activity = open(SetHourActivity.class, new Intent().putExtra("PLAN_CONFIG", (java.io.Serializable) plan));

        NumberPicker picker = activity.findViewById(R.id.number_picker);
        // This saved plan starts at hour 0, so the picker must open at 0.
        assertEquals(0, picker.getValue());
        picker.setValue(6);
        activity.findViewById(R.id.button_set).performClick();

        Calendar start = Calendar.getInstance();
        start.setTime(sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0).getStartDate());
        assertEquals(6, start.get(Calendar.HOUR_OF_DAY));
        // Only the hour moves: the plan's start day stays on the 1st.
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
    }
}
