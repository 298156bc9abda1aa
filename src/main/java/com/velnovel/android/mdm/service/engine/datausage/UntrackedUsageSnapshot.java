/*
 * Holds one mutable record of data usage state: two stats snapshots (the connection and the usage
 * counters), the mobile network, subscriber and Wi-Fi network, radio technology, timestamp,
 * time-zone offset, plan config, location, and several flags and texts. Setters store values as
 * given with no checks, so any field stays null, false or zero until set. Accessors for radio
 * technology, the two texts, roaming, the second flag and the retry count are package-private, so
 * only code in this package can use them. UntrackedUsageStore saves and restores only a subset of
 * these fields.
 */
package com.velnovel.android.mdm.service.engine.datausage;

import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.RatEnum;
import com.velnovel.android.mdm.common.sdk.entities.WifiNetwork;

import java.util.Date;

public final class UntrackedUsageSnapshot {

    private StatsSnapshot mConnection;
    private MobileNetwork mMobileNetwork;
    private MobileSubscriber mMobileSubscriber;
    private WifiNetwork mWifiNetwork;
    private RatEnum mRat;
    private long mTimestamp;
    private PlanConfig mPlanConfig;
    private int mTimeZoneOffset;
    private StatsSnapshot mUsageCounters;
    private String mTextOne;
    private String mTextTwo;
    private boolean mIsRoaming;
    private boolean mFlagSecond;
    private boolean mIsActive;
    private int mRetryCount;
    private Location mLocation;

    /**
     * Returns -1 as a sentinel when no connection snapshot is set, otherwise that snapshot's own
     * id.
     */
    public int getConnectionId() {
        return mConnection == null ? -1 : mConnection.getSnapshotId();
    }

    public StatsSnapshot getConnection() {
        return mConnection;
    }

    public void setConnection(StatsSnapshot connection) {
        mConnection = connection;
    }

    public MobileNetwork getMobileNetwork() {
        return mMobileNetwork;
    }

    public void setMobileNetwork(MobileNetwork mobileNetwork) {
        mMobileNetwork = mobileNetwork;
    }

    public MobileSubscriber getMobileSubscriber() {
        return mMobileSubscriber;
    }

    public void setMobileSubscriber(MobileSubscriber mobileSubscriber) {
        mMobileSubscriber = mobileSubscriber;
    }

    public WifiNetwork getWifiNetwork() {
        return mWifiNetwork;
    }

    public void setWifiNetwork(WifiNetwork wifiNetwork) {
        mWifiNetwork = wifiNetwork;
    }

    RatEnum getRat() {
        return mRat;
    }

    void setRat(RatEnum rat) {
        mRat = rat;
    }

    /**
     * Milliseconds since the epoch, as getTimestampDate reads it; zero until set.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Builds a fresh Date on each call, so a caller changing the returned Date does not alter this
     * snapshot.
     */
    public Date getTimestampDate() {
        return new Date(mTimestamp);
    }

    public void setTimestamp(long spoofedTimestamp) {
        mTimestamp = spoofedTimestamp;
    }

    public PlanConfig getPlanConfig() {
        return mPlanConfig;
    }

    public void setPlanConfig(PlanConfig planConfig) {
        mPlanConfig = planConfig;
    }

    /**
     * Carried through save and restore unchanged; no unit is applied or checked here.
     */
    public int getTimeZoneOffset() {
        return mTimeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        mTimeZoneOffset = timeZoneOffset;
    }

    public StatsSnapshot getUsageCounters() {
        return mUsageCounters;
    }

    public void setUsageCounters(StatsSnapshot usageCounters) {
        mUsageCounters = usageCounters;
    }

    String getTextOne() {
        return mTextOne;
    }

    void setTextOne(String textOne) {
        mTextOne = textOne;
    }

    String getTextTwo() {
        return mTextTwo;
    }

    void setTextTwo(String textTwo) {
        mTextTwo = textTwo;
    }

    boolean isRoaming() {
        return mIsRoaming;
    }

    void setRoaming(boolean isRoaming) {
        mIsRoaming = isRoaming;
    }

    boolean getFlagSecond() {
        return mFlagSecond;
    }

    void setFlagSecond(boolean flagSecond) {
        mFlagSecond = flagSecond;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }

    /**
     * Only stored here; nothing in this class increments or bounds it.
     */
    int getRetryCount() {
        return mRetryCount;
    }

    void setRetryCount(int retryCount) {
        mRetryCount = retryCount;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location mLocation) {
        this.mLocation = mLocation;
    }
}
