package com.lorsatia.tbird.core.engine.datausage.network;

import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileNetwork;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileSubscriber;
import com.lorsatia.tbird.core.engine.persistentStore.entities.PlanConfig;
import com.lorsatia.tbird.core.engine.persistentStore.entities.RadioAccessTechnology;
import com.lorsatia.tbird.core.engine.persistentStore.entities.ScreenSession;
import com.lorsatia.tbird.core.engine.persistentStore.entities.WifiNetwork;
import com.velnovel.android.mdm.service.engine.datausage.StatsSnapshot;

import java.io.Serializable;
import java.util.Date;

/**
 * One reading of the byte counters (per app and per interface) with the network context it was
 * taken in. The counters and plain values are kept across restarts (UsageSnapshotStore); the
 * entities are not.
 */
public final class UntrackedUsage implements Serializable {
    /**
     * A change to the kept fields needs a new value. Snapshots of another version then fail to
     * read back with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private StatsSnapshot appCounters;
    private StatsSnapshot interfaceCounters;
    /**
     * The entity fields are transient, so they are null after a snapshot is read back. They must
     * be set again from the current network context.
     */
    private transient MobileNetwork mobileNetwork;
    private transient WifiNetwork wifiNetwork;
    private transient ScreenSession screenSession;
    private transient PlanConfig planConfig;
    private transient RadioAccessTechnology radioAccessTechnology;
    /**
     * settings has no getter here and is not kept across restarts.
     */
    private transient MobileSubscriber settings;
    private int timeZoneOffset;
    private int backfillPeriod;
    private long timestamp;
    private boolean paused;
    private boolean wifiConnected;
    private boolean mobileConnected;
    private String wifiInterfaceName;
    private String mobileInterfaceName;

    public StatsSnapshot getAppCounters() { return appCounters; }
    public void setAppCounters(StatsSnapshot v) { appCounters = v; }
    public StatsSnapshot getInterfaceCounters() { return interfaceCounters; }
    public void setInterfaceCounters(StatsSnapshot v) { interfaceCounters = v; }
    public MobileNetwork getMobileNetwork() { return mobileNetwork; }
    public void setMobileNetwork(MobileNetwork v) { mobileNetwork = v; }
    public WifiNetwork getWifiNetwork() { return wifiNetwork; }
    public void setWifiNetwork(WifiNetwork v) { wifiNetwork = v; }
    public ScreenSession getScreenSession() { return screenSession; }
    public void setScreenSession(ScreenSession v) { screenSession = v; }
    public PlanConfig getPlanConfig() { return planConfig; }
    public void setPlanConfig(PlanConfig v) { planConfig = v; }
    public RadioAccessTechnology getRadioAccessTechnology() { return radioAccessTechnology; }
    public void setRadioAccessTechnology(RadioAccessTechnology v) { radioAccessTechnology = v; }
    public int getTimeZoneOffset() { return timeZoneOffset; }
    public void setTimeZoneOffset(int v) { timeZoneOffset = v; }
    public int getBackfillPeriod() { return backfillPeriod; }
    public void setBackfillPeriod(int v) { backfillPeriod = v; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long v) { timestamp = v; }
    /**
     * Builds a new Date on each call; a timestamp of 0 gives the epoch.
     */
    public Date getTimestampDate() { return new Date(timestamp); }
    public boolean isWifiConnected() { return wifiConnected; }
    public void setWifiConnected(boolean v) { wifiConnected = v; }
    public boolean isMobileConnected() { return mobileConnected; }
    public void setMobileConnected(boolean v) { mobileConnected = v; }
    public String getWifiInterfaceName() { return wifiInterfaceName; }
    public void setWifiInterfaceName(String v) { wifiInterfaceName = v; }
    public String getMobileInterfaceName() { return mobileInterfaceName; }
    public void setMobileInterfaceName(String v) { mobileInterfaceName = v; }
    public void setPaused(boolean v) { paused = v; }
    public void setSettings(MobileSubscriber v) { settings = v; }

    /** The provider type the app counters came from, or -1 without counters. */
    public int getProviderType() {
        // The app counters' snapshot id serves as the provider type. The interface counters are
        // not consulted.
        return appCounters == null ? -1 : appCounters.getSnapshotId();
    }
}
