package com.velnovel.android.mdm.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.service.engine.MdmEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class MyDataManagerServiceTest {

    private ServiceController<MyDataManagerService> controller;

    @After
    public void tearDown() {
        // Null when buildService throws before the assignment.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void startsTheEngineShowsItsNotificationAndBindsByCategory() throws Exception {
        controller = Robolectric.buildService(MyDataManagerService.class).create();
        MyDataManagerService service = controller.get();

        // Waits, with a limit of 20000, until the engine has its database. The checks below need a
        // started engine.
        assertTrue("engine started", service.checkDatabaseConnection(20000));
        assertTrue(MyDataManagerService.isRunning());
        assertTrue(MdmEngine.getInstance().isStarted());

        // The engine's notification takes over the foreground id 1 (through startForeground on its first
        // start, through notify on the id while its notification manager, a singleton, is still foreground).
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Notification persistent = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertNotNull("persistent notification", persistent);
        // An ongoing notification stays while the service runs and cannot be swiped away by the
        // user.
        assertTrue((persistent.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The intent's action and category pick the binder, and an intent matching neither gets
        // null.
        IBinder sync = service.onBind(new Intent(ISyncService.class.getName())
                .addCategory("android.intent.category.mdm_synchronous"));
        IBinder async = service.onBind(new Intent(IAsyncService.class.getName())
                .addCategory("android.intent.category.mdm_asynchronous"));
        assertTrue(sync instanceof SyncService);
        assertTrue(async instanceof AsyncService);
        // onBind hands out the service's own sync instance, not a new one per bind.
        assertSame(service.getSyncService(), sync);
        assertNull(service.onBind(new Intent("other")));
        assertFalse(sync == async);
    }
}
