package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsatia.capi.CAPI;
import com.lorsatia.capi.TunHostShadows;
import com.lorsatia.capi.VpnService;
import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.ActivityType;
import com.velnovel.android.mdm.client.common.falcon.FalconTunnel;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTetheringManager.class, TunHostShadows.ShadowTunBuilder.class, TunHostShadows.ShadowTunFd.class})
public class SafeInternetTest {

    @Test
    public void theSwitchTurnsTheVpnOnThroughTheFetchedTunnelAndOffAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer.start();
        LocalServer.setEncryptedTunnel("127.0.0.1", 4500, "Office");
        TunHostShadows.connectNetwork(app);
        Activity activity = openFromDrawer();
        Switch vpnSwitch = activity.findViewById(R.id.switch_on_off);
        TextView description = activity.findViewById(R.id.textview_protection_description);
        assertFalse(vpnSwitch.isChecked());
        assertEquals(app.getString(R.string.Security_VPN_Description_No_Protection), description.getText().toString());

        vpnSwitch.performClick();
        ShadowActivity.IntentForResult permission = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, permission.requestCode);
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null);

        ServiceController<VpnService> service = Robolectric.buildService(VpnService.class, nextVpnStart(app)).create().startCommand(0, 1);
        for (int i = 0; i < 300 && CAPI.getTunnelStatus() != CAPI.TunnelStatus.Connected; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(vpnSwitch.isChecked());
        assertEquals(app.getString(R.string.Security_VPN_Description_Protection), description.getText().toString());
        String deviceId = CAPI.getPersistedConfiguration(app).deviceId;
        assertEquals(Collections.singletonList(deviceId), LocalServer.tunnelDevices());

        vpnSwitch.performClick();
        assertEquals(VpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        ShadowLooper.idleMainLooper();
        assertFalse(vpnSwitch.isChecked());
        assertEquals(app.getString(R.string.Security_VPN_Description_No_Protection), description.getText().toString());
    }

    /** The app started (it binds its service), then the screen opened as the drawer opens it; the system will ask for the VPN permission. */
    private static Activity openFromDrawer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStarter.bindEngine();
        AppStarter.start(AppStarter.launcherIntent()); // the app is started, and binds its service, before its drawer screens
        AppStarter.nextScreen();
        ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.ConfirmDialog"));

        Intent open = new Intent(app, ActivityType.SafeInternet.getActivityClass())
                .putExtra("activity_drawer_id", ActivityType.SafeInternet.getLabel());
        Activity activity = AppStarter.start(open);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void aDeclinedPermissionLeavesTheVpnOffAndSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = openFromDrawer();
        Switch vpnSwitch = activity.findViewById(R.id.switch_on_off);

        vpnSwitch.performClick();
        ShadowActivity.IntentForResult permission = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_CANCELED, null);

        assertEquals(app.getString(R.string.Toast_VPN_Canceled), ShadowToast.getTextOfLatestToast());
        assertFalse(vpnSwitch.isChecked());
        assertEquals(CAPI.TunnelStatus.Disconnected, CAPI.getTunnelStatus());
    }

    @Test
    public void theSatellitesCircleTheShieldWhenTheScreenOpensWithTheVpnAlreadyOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<VpnService> service = startConnectedTunnel(app);

        ShadowChoreographer.setPaused(true); // a frame is drawn each time the clock moves on
        try {
            Activity activity = openFromDrawer();
            View satellite = activity.findViewById(R.id.satellite_social);
            assertSpins(satellite);
        } finally {
            service.destroy(); // the tunnel is off again for the other cases
            LocalServer.reset();
        }
    }

    @Test
    public void theSatellitesCircleTheShieldWhenTheScreenLeftAndCameBackBeforeItsFirstFrame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<VpnService> service = startConnectedTunnel(app);

        ShadowChoreographer.setPaused(true); // no frame is drawn until the clock moves on
        try {
            AppStarter.bindEngine();
            AppStarter.start(AppStarter.launcherIntent());
            AppStarter.nextScreen();
            Intent open = new Intent(app, ActivityType.SafeInternet.getActivityClass())
                    .putExtra("activity_drawer_id", ActivityType.SafeInternet.getLabel());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(ActivityType.SafeInternet.getActivityClass().asSubclass(Activity.class), open).setup();
            ShadowLooper.idleMainLooper();
            screen.pause().stop().restart().start().resume(); // e.g. the screen turned off and on at once
            View satellite = screen.get().findViewById(R.id.satellite_social);
            assertSpins(satellite);
        } finally {
            service.destroy();
            LocalServer.reset();
        }
    }

    @Test
    public void theShownSatellitesCircleTheShieldWhileOneIsHidden() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<VpnService> service = startConnectedTunnel(app);

        ShadowChoreographer.setPaused(true);
        try {
            Activity activity = openFromDrawer();
            activity.findViewById(R.id.satellite_passwords).setVisibility(View.GONE);
            View satellite = activity.findViewById(R.id.satellite_social);
            assertSpins(satellite);
        } finally {
            service.destroy();
            LocalServer.reset();
        }
    }

    /** The tunnel fetched from the local server is started and connected, as the switch leaves it. */
    private static ServiceController<VpnService> startConnectedTunnel(Application app) throws Exception {
        LocalServer.start();
        LocalServer.setEncryptedTunnel("127.0.0.1", 4500, "Office");
        TunHostShadows.connectNetwork(app);
        FalconTunnel.configureAndStartTunnel(app);
        ServiceController<VpnService> service = Robolectric.buildService(VpnService.class, nextVpnStart(app)).create().startCommand(0, 1);
        for (int i = 0; i < 300 && CAPI.getTunnelStatus() != CAPI.TunnelStatus.Connected; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return service;
    }

    /** After its first layout the satellite moves on within a few seconds of frames. */
    private static void assertSpins(View satellite) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        float laidOutAt = satellite.getX();
        for (int second = 0; second < 5; second++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotEquals(laidOutAt, satellite.getX(), 1f);
    }

    @Test
    public void aSatelliteThatGrowsIsLaidOutAtItsNewSize() throws Exception {
        Activity activity = openFromDrawer();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View satellite = activity.findViewById(R.id.satellite_social);
        int grown = satellite.getWidth() * 2;

        satellite.setLayoutParams(new ViewGroup.LayoutParams(grown, grown));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(grown, satellite.getWidth());
    }

    @Test
    public void aTunnelFailingAfterTheVpnOnboardingWasLeftGoesUnnoticed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer.start();
        LocalServer.reset(); // no tunnel gateway: the tunnel's start fails
        TunHostShadows.connectNetwork(app);
        AppStarter.bindEngine();
        AppStarter.start(AppStarter.launcherIntent());
        AppStarter.nextScreen();
        ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.ConfirmDialog"));
        ActivityController<VpnOnboardingActivity> onboarding = Robolectric.buildActivity(VpnOnboardingActivity.class).setup();
        onboarding.get().findViewById(R.id.button_vpn_enable).performClick();
        ShadowActivity.IntentForResult permission = shadowOf(onboarding.get()).getNextStartedActivityForResult();
        shadowOf(onboarding.get()).receiveResult(permission.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(); // onboarding shows the tunnel starting
        onboarding.pause().stop().destroy();

        ServiceController<VpnService> service = Robolectric.buildService(VpnService.class, nextVpnStart(app)).create().startCommand(0, 1);
        for (int i = 0; i < 300 && CAPI.getTunnelStatus() != CAPI.TunnelStatus.Disconnected; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(CAPI.TunnelStatus.Disconnected, CAPI.getTunnelStatus());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static Intent nextVpnStart(Application app) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && VpnService.class.getName().equals(started.getComponent().getClassName())) return started;
        }
        throw new AssertionError("the tunnel's service was not started");
    }
}
