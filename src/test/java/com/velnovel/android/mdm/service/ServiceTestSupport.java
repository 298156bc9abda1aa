package com.velnovel.android.mdm.service;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ISyncService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Starts the background service as the system does and binds to it as a client does. */
public final class ServiceTestSupport {

    private ServiceTestSupport() {
    }

    public static ServiceController<MyDataManagerService> start() {
        ServiceController<MyDataManagerService> controller = Robolectric.buildService(MyDataManagerService.class).create();
        assertTrue("engine started", controller.get().checkDatabaseConnection(20000));
        return controller;
    }

    public static ISyncService bindSync(MyDataManagerService service) {
        return ISyncService.Stub.asInterface(service.onBind(new Intent(ISyncService.class.getName())
                .addCategory("android.intent.category.mdm_synchronous")));
    }

    public static IAsyncService bindAsync(MyDataManagerService service) {
        return IAsyncService.Stub.asInterface(service.onBind(new Intent(IAsyncService.class.getName())
                .addCategory("android.intent.category.mdm_asynchronous")));
    }
}
