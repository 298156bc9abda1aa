package com.lorsatia.tbird.core.engine.networkcontext;

import com.lorsatia.tbird.core.engine.contract.ListenerHost;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileNetwork;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileSubscriber;
import com.lorsatia.tbird.core.engine.persistentStore.entities.RadioAccessTechnology;
import com.lorsatia.tbird.core.engine.persistentStore.entities.WifiNetwork;

/** The current network context as the network context monitor keeps it. */
public interface CollectorStore extends ListenerHost {
    void reset();

    /** The network the device is on. */
    MobileNetwork getPrimaryStore();

    /** The SIM's home network. */
    MobileNetwork getSecondaryStore();

    MobileSubscriber getMobileSubscriber();

    WifiNetwork getConfig();

    RadioAccessTechnology getProviderStateRecord();

    /** Wi-Fi is connected. */
    boolean isTracking();

    /** Mobile data is connected. */
    boolean isUploading();

    /** Any connection is up. */
    boolean isRetrying();

    /** USB tethering is on; getUserId() names its interface. */
    boolean isConnected();

    /**
     * The USB tethering interface name; it only has meaning while isConnected is true.
     */
    String getUserId();

    /** Wi-Fi tethering is on; getApiKey() names its interface. */
    boolean isSyncing();

    /**
     * The Wi-Fi tethering interface name; it only has meaning while isSyncing is true.
     */
    String getApiKey();

    boolean isReady();

    boolean isRoaming();
}
