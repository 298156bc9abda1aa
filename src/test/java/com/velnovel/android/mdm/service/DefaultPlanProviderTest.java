package com.velnovel.android.mdm.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorsatia.tbird.ShadowTetheringManager;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class DefaultPlanProviderTest {

    private ServiceController<MyDataManagerService> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void theActivePlanFollowsTheConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SIM and the active mobile network are set up before start, so the service finds the
        // Mobile plan on its first check.
        ShadowTelephonyManager telephony = ServiceTestSupport.homeSim();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        controller = ServiceTestSupport.start();
        final ISyncService sync = ServiceTestSupport.bindSync(controller.get());
        assertEquals(PlanModeTypeEnum.Mobile, sync.fetchActivePlan().getPlanModeType());

        // abroad on a French network
        telephony.setNetworkOperator("20810");
        telephony.setNetworkCountryIso("fr");
        // The broadcast makes the service look at the connection again. The plan switches
        // asynchronously, hence the wait.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestEngine.await(() -> sync.fetchActivePlan().getPlanModeType() == PlanModeTypeEnum.Roaming);

        // then on a Wi-Fi access point
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The network is registered as well as made active, and the Wi-Fi manager gets a
        // connection with a BSSID and SSID. This makes the Wi-Fi connection visible through both
        // the connectivity manager and the Wi-Fi manager.
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(7), wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setSSID("cafe");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestEngine.await(() -> sync.fetchActivePlan().getPlanModeType() == PlanModeTypeEnum.Wifi);
    }
}
