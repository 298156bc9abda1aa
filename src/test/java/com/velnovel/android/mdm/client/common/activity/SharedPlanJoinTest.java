package com.velnovel.android.mdm.client.common.activity;

import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.field;
import static com.velnovel.android.mdm.client.common.activity.SetPlanTest.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.EnterSharedNameDialog;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.service.ServiceTestSupport;
import com.velnovel.android.mdm.service.SharedPlanSyncTest;


import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class SharedPlanJoinTest {

    @After
    public void tearDown() {
        LocalServer.stop();
        LocalServer.reset();
    }

    @Test
    public void joiningWithAnotherPhonesPinMakesThisDeviceAMemberOfItsGroup() throws Exception {
        LocalServer.start();
        // Another phone creates the group first, so its PIN already exists on the server before
        // this device uses it.
        String pin = new SharedPlanSyncTest.Phone("0123456789abcdef0123456789abcdef",
                "310-260-0123456789abcdef0123456789abcdef").createGroup("owner-password");
        ISyncService sync = engineAtTheGate();
        // As the launcher opens it for an invitation link with the PIN.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPlanActivity.class)
                .putExtra("intent.setup.type", 3).putExtra("extra.from.onboarding", true).putExtra("ARG_SHARED_PLAN_PIN", pin);
        SetPlanActivity screen = (SetPlanActivity) AppStarter.start(intent);
        AppStarter.nextScreen();

        verifyAndJoin(screen, sync);
        SharedPlanGroup group = sync.fetchSharedPlanDevice().getSharedPlanUser().getSharedPlanGroup();
        // The joined group carries the very PIN that the owner phone created.
        assertEquals(pin, group.getGroupPin());
        assertFalse(group.getAmGroupOwner());
        assertEquals("Second phone", sync.fetchSharedPlanDevice().getDisplayName());
        TextView shownPin = form(screen).getView().findViewById(R.id.text_pin);
        assertEquals(pin, shownPin.getText().toString());
    }

    /** The engine bound, its terms accepted and the permission gate passed: without it the screen goes back to the launcher. */
    static ISyncService engineAtTheGate() throws Exception {
        ISyncService sync = ServiceTestSupport.bindSync(AppStarter.bindEngine());
        sync.acceptTermsOfService(true);
        // Granting READ_PHONE_STATE is what passes the permission gate.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return sync;
    }

    /** Verify on the join page, then the device's name and Join, as the user goes on, until the app has joined. */
    static void verifyAndJoin(SetPlanActivity screen, ISyncService sync) throws InterruptedException {
        screen.findViewById(R.id.verify_pin_button).performClick();
        // The name field is filled only after device_container shows, which follows the verify
        // round trip.
        AppStarter.idleUntil(() -> form(screen).getView().findViewById(R.id.device_container).isShown());
        field(form(screen), R.id.row_device_name).setText("Second phone");
        assertTrue(form(screen).getView().findViewById(R.id.join_shared_plan_button).isEnabled());
        form(screen).getView().findViewById(R.id.join_shared_plan_button).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog is looked up by type, not by tag. If several are present, the last one in the
        // manager's list is used.
        EnterSharedNameDialog name = null;
        for (Fragment shown : screen.getSupportFragmentManager().getFragments()) {
            if (shown instanceof EnterSharedNameDialog) {
                name = (EnterSharedNameDialog) shown;
            }
        }
        assertNotNull(name);
        name.getDialog().findViewById(R.id.right_button).performClick();
        // Joining counts as done once the engine holds a server user id.
        AppStarter.idleUntil(() -> {
            try {
                return sync.fetchSharedPlanDevice().getSharedPlanUser().getServerUserId() != null;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so a failed fetch fails the test at
                // once instead of waiting out the poll.
                throw new AssertionError(e);
            }
        });
    }
}
