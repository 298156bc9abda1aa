/*
 * Holds one set of usage counters (mobile, Wi-Fi and roaming) with a last-update text. It serves
 * as the map value in both StatsReportRequest and StatsResponse.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities;

import com.google.gson.annotations.SerializedName;

public class UsageEntry
{
    /**
     * The counters are primitive longs with no sentinel. A key missing from the JSON reads as 0
     * and cannot be told apart from zero usage.
     */
    @SerializedName("mobile_usage")
    private long mMobileUsage;
    @SerializedName("wifi_usage")
    private long mWifiUsage;
    @SerializedName("roaming_usage")
    private long mRoamingUsage;
    @SerializedName("last_update")
    private String mLastUpdate;

    public String getLastUpdate()
    {
        return mLastUpdate;
    }

    public void setLastUpdate(String mLastUpdate)
    {
        this.mLastUpdate = mLastUpdate;
    }

    public long getMobileUsage()
    {
        return mMobileUsage;
    }

    public void setMobileUsage(long mMobileUsage)
    {
        this.mMobileUsage = mMobileUsage;
    }

    public long getWifiUsage()
    {
        return mWifiUsage;
    }

    public void setWifiUsage(long mWifiUsage)
    {
        this.mWifiUsage = mWifiUsage;
    }

    public long getRoamingUsage()
    {
        return mRoamingUsage;
    }

    public void setRoamingUsage(long mRoamingUsage)
    {
        this.mRoamingUsage = mRoamingUsage;
    }

    @Override
    public String toString()
    {
        // Prints the last-update text first, then the three counters. A new object gives
        // UsageEntry{mLastUpdate='null', mMobileUsage=0, mWifiUsage=0, mRoamingUsage=0}.
        return "UsageEntry{" +
                "mLastUpdate='" + mLastUpdate + '\'' +
                ", mMobileUsage=" + mMobileUsage +
                ", mWifiUsage=" + mWifiUsage +
                ", mRoamingUsage=" + mRoamingUsage +
                '}';
    }
}
