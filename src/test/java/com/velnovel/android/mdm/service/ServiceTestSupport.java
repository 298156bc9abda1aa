package com.velnovel.android.mdm.service;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ISyncService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Starts the background service as the system does and binds to it as a client does. */
final class ServiceTestSupport {

    private ServiceTestSupport() {
    }

    static ServiceController<MyDataManagerService> start() {
        ServiceController<MyDataManagerService> controller = Robolectric.buildService(MyDataManagerService.class).create();
        assertTrue("engine started", controller.get().checkDatabaseConnection(20000));
        return controller;
    }

    static ISyncService bindSync(MyDataManagerService service) {
        return ISyncService.Stub.asInterface(service.onBind(new Intent(ISyncService.class.getName())
                .addCategory("android.intent.category.mdm_synchronous")));
    }

    static IAsyncService bindAsync(MyDataManagerService service) {
        return IAsyncService.Stub.asInterface(service.onBind(new Intent(IAsyncService.class.getName())
                .addCategory("android.intent.category.mdm_asynchronous")));
    }
}
