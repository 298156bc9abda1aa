package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.field;
import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.form;
import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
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
public class SharedPlanCreateTest {

    /**
     * This runs after every test, including the one that never starts the server.
     */
    @After
    public void tearDown() {
        LocalServer.stop();
        LocalServer.reset();
    }

    @Test
    public void creatingASharedPlanMakesThisDeviceTheOwnerOfAGroupWithAPin() throws Exception {
        LocalServer.start();
        ISyncService sync = SharedPlanJoinTest.engineAtTheGate();
        // 3 is the same setup type that the join test passes as intent.setup.type.
        SetPlanActivity screen = open(3);
        screen.findViewById(R.id.create_shared_plan_button).performClick();
        // Idle for a full second, because the choice moves on after a delay (the 300 ms noted
        // below). A plain idle would not bring up the form.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        field(form(screen), R.id.row_data_limit).setText("900");
        field(form(screen), R.id.row_device_name).setText("My phone");
        assertTrue(screen.findViewById(R.id.btn_create_plan).isEnabled());
        screen.findViewById(R.id.btn_create_plan).performClick();
        ShadowLooper.idleMainLooper();
        // The device-name dialog is found by its fragment tag "name", and pressing its right
        // button goes ahead with the create.
        Dialog name = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("name")).getDialog();
        name.findViewById(R.id.right_button).performClick();

        // The group is read only after the screen's fetch is no longer pending. Reading it earlier
        // may find no group yet.
        AppStarter.idleUntil(() -> !screen.getPlanState().isFetchPending());
        SharedPlanGroup group = sync.fetchSharedPlanDevice().getSharedPlanUser().getSharedPlanGroup();
        assertTrue(group.getAmGroupOwner());
        assertEquals("My phone", sync.fetchSharedPlanDevice().getDisplayName());
        assertTrue(sync.getIsSharedPlanActive());
        TextView pin = form(screen).getView().findViewById(R.id.text_pin);
        assertTrue(pin.isShown());
        // The text shown must equal the group's PIN exactly, with no change of case.
        assertEquals(group.getGroupPin(), pin.getText().toString());
        // Another phone joins with the PIN shown (the server answers each step with 200).
        new SharedPlanSyncTest.Phone("0123456789abcdef0123456789abcdef", "310-260-0123456789abcdef0123456789abcdef")
                .join(pin.getText().toString());
    }

    @Test
    public void leavingTheChoiceRightAfterTappingCreateDoesNotCrash() throws Exception {
        SharedPlanJoinTest.engineAtTheGate();
        SetPlanActivity screen = open(3);
        screen.findViewById(R.id.create_shared_plan_button).performClick();
        Fragment choice = screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        screen.getSupportFragmentManager().beginTransaction().remove(choice).commitNow(); // gone within the 300 ms
        // The delayed step then runs against a fragment that is already removed. The test passes
        // if nothing throws.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(choice.isAdded());
    }
}
