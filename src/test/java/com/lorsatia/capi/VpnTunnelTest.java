package com.lorsatia.capi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunHostShadows.ShadowTunBuilder.class, TunHostShadows.ShadowTunFd.class})
public class VpnTunnelTest {

    @Test
    public void tunnelStartsAndStopsThroughCapiAndTheListenerSeesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TunHostShadows.connectNetwork(app);

        List<CAPI.TunnelStatus> seen = new ArrayList<>();
        CAPI.setTunnelStatusListener(seen::add);
        CAPI.Configuration configuration = new CAPI.Configuration(app);
        configuration.tunnelDisplayName = "Safe internet";
        assertTrue(CAPI.configure(app, configuration));

        CAPI.startTunnel(app);
        Intent started = nextVpnServiceStart(app);
        ServiceController<VpnService> service = Robolectric.buildService(VpnService.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 200 && CAPI.getTunnelStatus() != CAPI.TunnelStatus.Connected; i++) Thread.sleep(10);
        assertTrue("the packet forwarder took the interface", TunnelProvider.isRunning());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        CAPI.stopTunnel(app);
        assertEquals(VpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(CAPI.TunnelStatus.Connecting, CAPI.TunnelStatus.Connected, CAPI.TunnelStatus.Disconnected), seen);
    }

    @Test
    public void encryptedTunnelWithoutAConfigurationFailsAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TunHostShadows.connectNetwork(app);

        List<CAPI.TunnelStatus> seen = new ArrayList<>();
        CAPI.setTunnelStatusListener(seen::add);
        CAPI.Configuration configuration = new CAPI.Configuration(app);
        configuration.options = 4L; // encrypted tunnel: its configuration must be fetched first, and none can be
        assertTrue(CAPI.configure(app, configuration));

        CAPI.startTunnel(app);
        ServiceController<VpnService> service = Robolectric.buildService(VpnService.class, nextVpnServiceStart(app)).create().startCommand(0, 1);
        for (int i = 0; i < 300 && CAPI.getTunnelStatus() != CAPI.TunnelStatus.Disconnected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(CAPI.TunnelStatus.Connecting, CAPI.TunnelStatus.ConnectionFailed, CAPI.TunnelStatus.Disconnected), seen);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aStatusChangeDeliveredAfterTheScreenStoppedListeningReachesNoOne() {
        List<CAPI.TunnelStatus> seen = new ArrayList<>();
        CAPI.setTunnelStatusListener(seen::add);
        VpnService.notifyLifecycleEvent(CAPI.TunnelStatus.Connecting);
        CAPI.setTunnelStatusListener(null); // the screen pauses before the main thread delivers it
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.isEmpty());
        VpnService.notifyLifecycleEvent(CAPI.TunnelStatus.Disconnected);
    }

    /** The app starts its own service first; the tunnel's start comes after it. */
    private static Intent nextVpnServiceStart(Application app) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && VpnService.class.getName().equals(started.getComponent().getClassName())) return started;
        }
        throw new AssertionError("the tunnel's service was not started");
    }
}
