package com.velnovel.android.mdm.service.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.common.util.DataRolloverUtil;
import com.velnovel.android.mdm.service.MyDataManagerService;
import com.velnovel.android.mdm.service.engine.monitor.listener.InstalledPackageMonitor;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Calls the receiver directly with hand-built intents and checks that the effect reaches the
 * service or engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class MdmBroadcastReceiverTest {

    private ServiceController<MyDataManagerService> controller;

    @After
    public void tearDown() {
        // bootCompletedStartsTheService never starts the service, so controller stays null.
        if (controller != null) {
            controller.destroy();
        }
    }

    private Application startEngine() throws Exception {
        controller = Robolectric.buildService(MyDataManagerService.class).create();
        // The database must be ready before the engine is awaited. The test fails if it is not
        // ready in 20000.
        assertTrue("engine started", controller.get().checkDatabaseConnection(20000));
        TestEngine.await(() -> MdmEngine.getInstance().isStarted());
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void bootCompletedStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the start request is checked, so no engine is needed.
        new MdmBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MyDataManagerService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void packageRemovedReachesTheEngine() throws Exception {
        Application app = startEngine();
        // The package is installed and announced first. Otherwise the null check after removal
        // would pass without the monitor ever having known it.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.gone";
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 10777;
        shadowOf(app.getPackageManager()).installPackage(info);
        new MdmBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.gone")));
        InstalledPackageMonitor monitor = InstalledPackageMonitor.getInstance();
        TestEngine.await(() -> monitor.getAppVersion(10777) != null);

        // Removed from the package manager before the broadcast, so the receiver sees it gone.
        shadowOf(app.getPackageManager()).removePackage("org.example.gone");
        new MdmBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.gone")));

        TestEngine.await(() -> monitor.getAppVersion(10777) == null);
        assertNull(monitor.getAppVersion(10777));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void timeZoneChangeReachesTheEngine() throws Exception {
        Application app = startEngine();
        // The private static cache is read by name, so renaming the field breaks this test.
        Field field = DataRolloverUtil.class.getDeclaredField("rolloverCache");
        field.setAccessible(true);
        Map<String, Long> cache = (Map<String, Long>) field.get(null);
        // A seeded entry shows the time zone change cleared the cache.
        cache.put("plan", 1234L);

        new MdmBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));

        TestEngine.await(cache::isEmpty);
    }
}
