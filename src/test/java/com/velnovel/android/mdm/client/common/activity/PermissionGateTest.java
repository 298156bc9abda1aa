package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.service.ServiceTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class PermissionGateTest {

    @Test
    public void grantingThePhonePermissionOpensTheScreenAskedFor() throws Exception {
        ServiceTestSupport.bindSync(AppStarter.bindEngine()).acceptTermsOfService(true);
        AppStarter.start(AppStarter.launcherIntent());
        Intent gateIntent = AppStarter.awaitScreen();
        assertEquals(PermissionGateActivity.class.getName(), gateIntent.getComponent().getClassName());
        Activity gate = AppStarter.start(gateIntent);
        AppStarter.nextScreen();

        ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        shadowOf(gate.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent next = AppStarter.awaitScreen();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void aPhonePermissionGrantedBeforeTheGateOpensIsNotAskedForAgain() throws Exception {
        ServiceTestSupport.bindSync(AppStarter.bindEngine()).acceptTermsOfService(true);
        AppStarter.awaitSdk(); // the SDK of the case before answers with this case's consent
        AppStarter.start(AppStarter.launcherIntent());
        Intent gateIntent = AppStarter.awaitScreen();
        assertEquals(PermissionGateActivity.class.getName(), gateIntent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE); // e.g. in the system settings

        Activity gate = AppStarter.start(gateIntent);
        Intent next = AppStarter.awaitScreen();
        assertNull(shadowOf(gate).getLastRequestedPermission());
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }
}
