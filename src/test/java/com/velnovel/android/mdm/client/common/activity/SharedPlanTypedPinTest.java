package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.field;
import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.form;
import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.service.SharedPlanSyncTest;

import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class SharedPlanTypedPinTest {

    @After
    public void tearDown() {
        LocalServer.stop();
        LocalServer.reset();
    }

    @Test
    public void aPinTypedOnTheJoinPageJoinsThatGroup() throws Exception {
        LocalServer.start();
        String pin = new SharedPlanSyncTest.Phone("0123456789abcdef0123456789abcdef",
                "310-260-0123456789abcdef0123456789abcdef").createGroup("owner-password");
        ISyncService sync = SharedPlanJoinTest.engineAtTheGate();
        SetPlanActivity screen = open(3);
        screen.findViewById(R.id.join_shared_plan_button).performClick();
        // Idle for a second so the delayed switch to the join page has run before its fields are
        // used.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Verify should enable once a PIN is typed. The typed one is the owner phone's real PIN.
        field(form(screen), R.id.row_enter_pin).setText(pin);
        assertTrue(screen.findViewById(R.id.verify_pin_button).isEnabled());
        SharedPlanJoinTest.verifyAndJoin(screen, sync);
        // Joining by a typed PIN makes this device a member, not the owner.
        assertFalse(sync.fetchSharedPlanDevice().getSharedPlanUser().getSharedPlanGroup().getAmGroupOwner());
        // The group's limit and its two devices, as the server lists them.
        assertEquals(2000000000L, sync.fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile).getUsageLimit());
        assertEquals(2, sync.fetchAllSharedPlanDevices().size());
    }
}
