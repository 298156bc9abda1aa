package com.lorsatia.tbird.core.engine.persistentStore;

import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileNetwork;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileSubscriber;
import com.lorsatia.tbird.core.engine.persistentStore.entities.ReporterCheckIn;
import com.lorsatia.tbird.core.engine.persistentStore.entities.Usage;
import com.lorsatia.tbird.core.engine.persistentStore.entities.WifiNetwork;

import java.util.List;

/**
 * The engine's store: settings in persistent_context, check-ins, usage rows and the network and
 * subscriber records they point at.
 */
public interface DataStore {
    /**
     * PersistentStoreManager returns defValue when the key is missing, its value is NULL, or the
     * value is not a number.
     */
    int getInt(String key, int defValue);

    /**
     * Gives 0 when the key is missing or the value cannot be parsed; use hasKey to tell the two
     * apart.
     */
    long getLong(String key);

    String getString(String key, String defValue);

    /**
     * Inserts the key when no existing row was updated.
     */
    boolean updateSetting(String key, String value);

    boolean hasKey(String key);

    /** Check-ins still waiting to be reported. */
    List<ReporterCheckIn> listPendingCheckIns();

    void saveCheckIn(ReporterCheckIn checkIn);

    void addCheckIn(MobileSubscriber subscriber, String reason);

    /**
     * PersistentStoreManager saves the check-in at once, the same as addCheckIn.
     */
    void queueCheckIn(MobileSubscriber subscriber, String reason);

    /** The reason of the latest data-usage attribution check-in, or null. */
    String getLatestAttributionReason();

    void insertUsage(Usage usage);

    void updateUsage(Usage usage);

    MobileNetwork findMobileNetwork(String mcc, String mnc);

    void insertMobileNetwork(MobileNetwork network);

    /** Writes the changed fields of a saved network. */
    void updateMobileNetwork(MobileNetwork network);

    /**
     * Null when no row has this hashed IMSI.
     */
    MobileSubscriber findMobileSubscriber(String hashedImsi);

    void updateMobileSubscriber(MobileSubscriber subscriber);

    void saveMobileSubscriber(MobileSubscriber subscriber, boolean isNew);

    WifiNetwork findWifiNetwork(String bssid, String ssid);

    WifiNetwork findPublicWifiNetwork(String ssid);

    void insertWifiNetwork(WifiNetwork network);

    /** Writes the changed fields of a saved Wi-Fi network. */
    void updateWifiNetwork(WifiNetwork network);
}
