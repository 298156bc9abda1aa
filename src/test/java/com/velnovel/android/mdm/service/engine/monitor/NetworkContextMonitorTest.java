package com.velnovel.android.mdm.service.engine.monitor;

import com.lorsatia.tbird.ShadowTetheringManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.WifiNetwork;
import com.velnovel.android.mdm.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.mdm.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.mdm.service.engine.persistentStore.TestEngine;

import com.velnovel.android.mdm.service.ServiceTestSupport;
import org.junit.Test;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringManager.class)
public class NetworkContextMonitorTest {

    @Test
    public void tracksSimRoamingAndWifiFromBroadcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        store.execute(TestEngine.create(app));
        ShadowTelephonyManager telephony = ServiceTestSupport.homeSim();

        NetworkContextMonitor monitor = NetworkContextMonitor.getInstance();
        monitor.execute(TestEngine.create(app));
        MobileNetwork home = store.fetchMobileNetwork("310", "260");
        assertNotNull(home);
        assertEquals(1, store.fetchAllMobileSubscribers().size());
        assertFalse(monitor.isRoaming());

        // Abroad on a French network, then on a Wi-Fi access point.
        telephony.setNetworkOperator("20810");
        telephony.setNetworkCountryIso("fr");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setSSID("cafe");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        monitor.onIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(monitor.getLooper()).idle();

        assertTrue(monitor.isRoaming());
        assertEquals("true", store.getPersistentValue("last_known_roaming_state", ""));
        assertEquals("208", store.getPersistentValue("last_known_network_mcc", ""));
        assertNotNull(store.fetchMobileNetwork("208", "10"));
        List<WifiNetwork> wifiNetworks = store.fetchAllWifiNetworks();
        assertEquals(1, wifiNetworks.size());
        assertNotNull(store.fetchWifiNetworkByBssidAndSsid("00:11:22:33:44:55", wifiNetworks.get(0).getSsid()));
        monitor.perform();
    }

    @Test
    public void aStartWithoutSimKeepsTheLastSubscribersHash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        store.execute(TestEngine.create(app));
        // The subscriber an earlier start with a SIM stored, with both its hashes.
        MobileSubscriber known = new MobileSubscriber();
        known.setHashedIMSI("5e8b");
        known.setMD5HashedIMSI("a1c3");
        store.createMobileSubscriber(known, false);
        store.updatePersistentContext("last_known_subscriber_id", "5e8b");

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        NetworkContextMonitor monitor = NetworkContextMonitor.getInstance();
        monitor.execute(TestEngine.create(app));
        assertEquals("a1c3", store.fetchMobileSubscriber("5e8b").getMD5HashedIMSI());
        monitor.perform();
    }
}
