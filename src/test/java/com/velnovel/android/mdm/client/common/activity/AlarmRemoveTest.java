package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.fragments.AlertsFragment;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class AlarmRemoveTest {

    @Test
    public void anAlarmUncheckedInTheListIsSavedOff() throws Exception {
        ISyncService sync = AlarmScreens.engineWithMobilePlan();
        AlertRule rule = AlarmScreens.alarm1(sync);
        // 500L << 20 = 524288000 bytes, 500 MiB.
        rule.setThreshold(500L << 20);
        rule.setEnabled(true);
        rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
        assertTrue(sync.updateAlertRuleForPlan(rule));
        AlarmsOnlyActivity activity = AlarmScreens.openFromDrawer();

        CheckBox alarm = AlarmScreens.row(activity, AlertsFragment.class, 0).findViewById(R.id.checkbox);
        assertTrue(alarm.isChecked());
        // A click on the check box, which unchecks it as a tap would.
        alarm.performClick();
        AlarmScreens.idle();

        AlertRule saved = AlarmScreens.alarm1(sync);
        assertFalse(saved.getEnabled());
        // Unchecking only disables the alarm; the 500 MiB threshold is kept.
        assertEquals(500L << 20, saved.getThreshold());
    }
}
