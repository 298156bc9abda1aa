package com.lorsatia.tbird.core.engine.persistentStore;

import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileNetwork2;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileSubscriber2;
import com.lorsatia.tbird.core.engine.persistentStore.entities.ReporterCheckIn;
import com.lorsatia.tbird.core.engine.persistentStore.entities.Usage2;
import com.lorsatia.tbird.core.engine.persistentStore.entities.WifiNetwork2;

import java.util.List;

/**
 * The engine's store: settings in persistent_context, check-ins, usage rows and the network and
 * subscriber records they point at.
 */
public interface DataStore {
    int getInt(String key, int defValue);

    long getLong(String key);

    String getString(String key, String defValue);

    boolean updateSetting(String key, String value);

    boolean hasKey(String key);

    /** Check-ins still waiting to be reported. */
    List<ReporterCheckIn> listMetrics();

    void saveRecord(ReporterCheckIn checkIn);

    void recordEvent(MobileSubscriber2 subscriber, String reason);

    void saveDeviceProperty(MobileSubscriber2 subscriber, String reason);

    /** The reason of the latest data-usage attribution check-in, or null. */
    String getDeviceId();

    void saveEvent(Usage2 usage);

    void updateEvent(Usage2 usage);

    MobileNetwork2 findRecord(String mcc, String mnc);

    void saveRecord(MobileNetwork2 network);

    /** Writes the changed fields of a saved network. */
    void deleteRecord(MobileNetwork2 network);

    MobileSubscriber2 findDevice(String hashedImsi);

    void saveDevice(MobileSubscriber2 subscriber);

    void saveDeviceFlag(MobileSubscriber2 subscriber, boolean isNew);

    WifiNetwork2 findSetting(String bssid, String ssid);

    WifiNetwork2 findSettingByKey(String ssid);

    void saveSetting(WifiNetwork2 network);

    /** Writes the changed fields of a saved Wi-Fi network. */
    void deleteSetting(WifiNetwork2 network);
}
