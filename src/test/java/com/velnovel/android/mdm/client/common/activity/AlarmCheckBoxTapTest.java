package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.fragments.AlertsFragment;
import com.velnovel.android.mdm.common.sdk.ISyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class AlarmCheckBoxTapTest {

    @Test
    public void aTapOnAnAlarmsCheckBoxOnMyAlarmsUnchecksThatAlarm() throws Exception {
        ISyncService sync = AlarmScreens.engineWithMobilePlan();
        AlarmsOnlyActivity activity = AlarmScreens.openFromDrawer();
        // Row 0 is alarm 1, which starts out checked.
        CheckBox box = AlarmScreens.row(activity, AlertsFragment.class, 0).findViewById(R.id.checkbox);
        assertTrue(box.isChecked());

        // a finger on the check box, delivered to the window as the screen lays it out
        int[] at = new int[2];
        box.getLocationInWindow(at);
        // The check box's centre in window coordinates, where a touch on the window lands on it.
        float x = at[0] + box.getWidth() / 2f, y = at[1] + box.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart: a tap, not a drag or a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click's save reach the store before it is read back.
        AlarmScreens.idle();

        assertFalse(box.isChecked());
        // The store holds the plan's first rule as disabled, not just the view.
        assertFalse(sync.fetchAlertRulesForPlan(AlarmScreens.mobilePlan(sync)).get(0).getEnabled());
    }
}
