package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.fragments.AlertsFragment;
import com.velnovel.android.mdm.client.common.fragments.CustomAlarmsFragment;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class AlarmsOnlyActivityTest {

    @Test
    public void listsThePlansAlarmsAndTheMasterSwitchTurnsThemAllOff() throws Exception {
        ISyncService sync = AlarmScreens.engineWithMobilePlan();
        List<AlertRule> rules = sync.fetchAlertRulesForPlan(AlarmScreens.mobilePlan(sync));
        AlarmsOnlyActivity activity = AlarmScreens.openFromDrawer();

        CheckBox first = AlarmScreens.row(activity, AlertsFragment.class, 0).findViewById(R.id.checkbox);
        // The checkbox's grandparent is the row list, so its child count is the number of rows,
        // one per rule of the plan.
        assertEquals(rules.size(), ((android.view.ViewGroup) first.getParent().getParent()).getChildCount());
        assertEquals(rules.get(0).getEnabled(), first.isChecked());
        assertTrue(first.isEnabled());

        // The master switch is stored as the string preference alerts_enabled. The default "true"
        // in the check below keeps a missing preference from reading as "false".
        activity.findViewById(R.id.toggle_container).performClick();
        AlarmScreens.idle();
        assertEquals("false", sync.fetchPreference("alerts_enabled", "true"));
        assertFalse(((CompoundButton) activity.findViewById(R.id.toggle)).isChecked());
        // While alarms are off, the rule checkboxes are disabled and the custom alarms row can't
        // be tapped.
        assertFalse(((CheckBox) AlarmScreens.row(activity, AlertsFragment.class, 0).findViewById(R.id.checkbox)).isEnabled());
        assertFalse(AlarmScreens.row(activity, CustomAlarmsFragment.class, 0).hasOnClickListeners());
    }
}
