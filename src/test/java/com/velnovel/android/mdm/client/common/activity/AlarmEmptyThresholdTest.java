package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.fragments.AlertRuleFragment;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class AlarmEmptyThresholdTest {

    @Test
    public void aUnitPickedWithNoThresholdSavesTheAlarmOff() throws Exception {
        ISyncService sync = AlarmScreens.engineWithMobilePlan();
        ActivityController<AlarmsActivity> controller = AlarmScreens.openCustomAlarms();

        View alarm1 = AlarmScreens.row(controller.get(), AlertRuleFragment.class, 0);
        ((TextView) alarm1.findViewById(R.id.edit_text)).setText("");
        // Picks the unit while the threshold is empty.
        alarm1.findViewById(R.id.switch_text_two).performClick();
        // Pausing the screen saves its edits.
        controller.pause();
        AlarmScreens.idle();

        AlertRule saved = AlarmScreens.alarm1(sync);
        assertFalse(saved.getEnabled());
        // An empty threshold saves as 0 with the alarm off.
        assertEquals(0, saved.getThreshold());
    }
}
