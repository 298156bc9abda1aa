package com.velnovel.android.mdm.service;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ISyncService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Starts the background service as the system does and binds to it as a client does. */
public final class ServiceTestSupport {

    /**
     * Holds static helpers only.
     */
    private ServiceTestSupport() {
    }

    /**
     * Creates the service without a start command. The test fails if the engine does not report
     * its database within the limit of 20000.
     */
    public static ServiceController<MyDataManagerService> start() {
        ServiceController<MyDataManagerService> controller = Robolectric.buildService(MyDataManagerService.class).create();
        assertTrue("engine started", controller.get().checkDatabaseConnection(20000));
        return controller;
    }

    public static ISyncService bindSync(MyDataManagerService service) {
        // In the same process, asInterface returns the local binder object itself, so calls are
        // not marshalled through a Parcel.
        return ISyncService.Stub.asInterface(service.onBind(new Intent(ISyncService.class.getName())
                .addCategory("android.intent.category.mdm_synchronous")));
    }

    public static IAsyncService bindAsync(MyDataManagerService service) {
        return IAsyncService.Stub.asInterface(service.onBind(new Intent(IAsyncService.class.getName())
                .addCategory("android.intent.category.mdm_asynchronous")));
    }

    /** A ready US SIM on its home network, with the phone-state permission granted. */
    public static ShadowTelephonyManager homeSim() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The permission is granted before any telephony value is read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The SIM and the network report the same operator and country, so the device is on its
        // home network.
        telephony.setSubscriberId("310260000000001");
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("310260");
        telephony.setSimCountryIso("us");
        telephony.setNetworkOperator("310260");
        telephony.setNetworkCountryIso("us");
        return telephony;
    }

    /** Waits until the store's notices queued so far (AsyncTasks: listeners, cached totals) have run. */
    public static void awaitStoreNotices() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so this task runs only
        // after every notice queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }
}
