package com.velnovel.android.mdm.client.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    /** A screen that waits for the remote config, as the launcher and the drawer screens do. */
    public static class WaitingActivity extends Activity implements CallbackRegistry.Listener {
        int updates;

        @Override
        public void onUpdate() {
            updates++;
        }
    }

    @Test
    public void aWaitingScreenHearsOnceTheConfigIsReadyAndNotAfterItLeaves() {
        WaitingActivity screen = Robolectric.buildActivity(WaitingActivity.class).setup().get();
        RemoteConfigManager.setupLifecycleAndPush(screen);
        assertFalse(RemoteConfigManager.isEnabled());

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("First Time User", true);
        // The screens pass their guid as the device id override; it is null until the engine has one.
        RemoteConfigManager.initialize((Application) RuntimeEnvironment.getApplication(), attributes, null);
        assertTrue(RemoteConfigManager.isEnabled());
        assertEquals(0, screen.updates);

        // No variables arrive here, so the fallback marks the config ready after five seconds.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(RemoteConfigManager.isStarted());
        assertEquals(1, screen.updates);

        RemoteConfigManager.removeListener(screen);
        RemoteConfigManager.getRemoteConfig();
        CallbackRegistry.notifyListeners();
        assertEquals(1, screen.updates);
    }

    /** A listener that registers another one while it is told leaves the remaining listeners told too. */
    @Test
    public void aListenerAddedDuringAnUpdateDoesNotStopTheOthers() {
        int[] told = new int[1];
        CallbackRegistry.Listener added = () -> { };
        CallbackRegistry.Listener adding = () -> CallbackRegistry.addListener(added);
        CallbackRegistry.Listener other = () -> told[0]++;
        CallbackRegistry.addListener(adding);
        CallbackRegistry.addListener(other);
        told[0] = 0;

        CallbackRegistry.notifyListeners();
        assertEquals(1, told[0]);

        CallbackRegistry.removeListener(adding);
        CallbackRegistry.removeListener(added);
        CallbackRegistry.removeListener(other);
    }
}
