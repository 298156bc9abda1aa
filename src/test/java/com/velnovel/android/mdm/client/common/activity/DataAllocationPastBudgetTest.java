package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.DataAllocationTest.bar;
import static com.velnovel.android.mdm.client.common.activity.DataAllocationTest.drag;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.engineWithSharedPlan;
import static com.velnovel.android.mdm.client.common.activity.PlanScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class DataAllocationPastBudgetTest {

    /**
     * The local server is stopped after every test so one test's server does not carry into the
     * next.
     */
    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void anAllocationPastTheBudgetIsHeldBackAtWhatIsLeft() throws Exception {
        // Two devices share the plan, so the whole budget is 20 steps.
        engineWithSharedPlan();
        // The cast picks the Parcelable overload of putExtra. An enum is also Serializable, so
        // without the cast the call would be ambiguous.
        DataAllocationActivity activity = open(DataAllocationActivity.class,
                new Intent().putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) PlanModeTypeEnum.Mobile));
        // the even split gives each device 10 steps: all of the budget is allocated
        drag(bar(activity, 1), 12);
        assertEquals(10, bar(activity, 1).getProgress()); // held back: nothing left to give
        activity.onBackPressed(); // no change to save: it leaves without asking
        assertTrue(activity.isFinishing());
    }
}
