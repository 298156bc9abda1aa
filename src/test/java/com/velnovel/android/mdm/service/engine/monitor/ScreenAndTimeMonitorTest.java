package com.velnovel.android.mdm.service.engine.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velnovel.android.mdm.service.engine.common.types.ToggleState;
import com.velnovel.android.mdm.service.engine.monitor.screenState.ScreenStateListener;
import com.velnovel.android.mdm.service.engine.monitor.screenState.ScreenStateMonitor;
import com.velnovel.android.mdm.service.engine.monitor.time.SystemTimeListener;
import com.velnovel.android.mdm.service.engine.monitor.time.SystemTimeMonitor;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenAndTimeMonitorTest {

    @After
    public void clearDispatcher() {
        // The dispatcher is static, so leaving it set would send a later test's intents to this
        // monitor.
        TestEngine.dispatcher = null;
    }

    @Test
    public void screenBroadcastsReachTheListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final ScreenStateMonitor monitor = ScreenStateMonitor.getInstance();
        final List<String> events = new ArrayList<>();
        // Set before execute, so intents the engine dispatches while the monitor runs reach its
        // onIntent.
        TestEngine.dispatcher = monitor::onIntent;
        monitor.execute(TestEngine.create(app));
        monitor.addListener(new ScreenStateListener() {
            @Override public void onScreenOn() { events.add("on"); }
            @Override public void onScreenOff() { events.add("off"); }
        });

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered on the main looper and handled on the monitor's looper, so
        // both must be idled.
        shadowOf(app.getMainLooper()).idle();
        shadowOf(monitor.getLooper()).idle();
        // The state is checked between the two broadcasts, so a monitor that only remembers the
        // last one still fails.
        assertEquals(ToggleState.Off, monitor.getScreenState());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(app.getMainLooper()).idle();
        shadowOf(monitor.getLooper()).idle();

        // Listeners are called in the order the broadcasts arrived.
        assertEquals("[off, on]", events.toString());
        assertEquals(ToggleState.On, monitor.getScreenState());
        monitor.perform();
    }

    @Test
    public void timeChangesReachTheListeners() throws Exception {
        SystemTimeMonitor monitor = SystemTimeMonitor.getInstance();
        monitor.execute(TestEngine.create(RuntimeEnvironment.getApplication()));
        final int[] changes = new int[1];
        monitor.addListener(new SystemTimeListener() {
            @Override public void onTimeChanged() { changes[0]++; }
        });

        // All three intents are queued first; the single idle below runs them together.
        monitor.onIntent(new Intent(Intent.ACTION_TIME_CHANGED));
        monitor.onIntent(new Intent(Intent.ACTION_DATE_CHANGED));
        monitor.onIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(monitor.getLooper()).idle();

        assertEquals("time and date changes notify, a time-zone change does not", 2, changes[0]);
        monitor.perform();
    }
}
