package com.velnovel.android.mdm.service.engine.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.velnovel.android.mdm.service.engine.common.interfaces.EngineContext;
import com.velnovel.android.mdm.service.engine.manager.timer.TimerManager;
import com.velnovel.android.mdm.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationMonitorTest {

    @Test
    public void aPlatformFixIsStoredAsALocationRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        EngineContext engine = TestEngine.create(app);
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        store.execute(engine);
        TimerManager.getInstance().execute(engine);

        LocationMonitor monitor = LocationMonitor.getInstance();
        monitor.execute(engine);
        shadowOf(monitor.getLooper()).idle(); // Play services is absent: the platform client asks for a network fix

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(47.3769);
        fix.setLongitude(8.5417);
        fix.setAccuracy(40);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(fix);
        shadowOf(monitor.getLooper()).idle();

        assertEquals(1, store.fetchAllLocations().size());
        assertNotNull(monitor.getLastKnownLocation());

        // Map location off and on again asks anew; a fix taken before the best one, 98 m away, does not replace it.
        monitor.setMapLocationEnabled(false);
        monitor.setMapLocationEnabled(true);
        shadowOf(monitor.getLooper()).idle();
        Location older = new Location(fix);
        older.setLatitude(47.37778);
        older.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() - 50_000_000L);
        locationManager.simulateLocation(older);
        shadowOf(monitor.getLooper()).idle();
        assertEquals(1, store.fetchAllLocations().size());
        monitor.perform();
    }
}
