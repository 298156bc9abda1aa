/*
 * Holds usage figures parsed from a server reply: mobile, Wi-Fi and roaming totals, a map of
 * UsageEntry values and a last-modified value. The totals start at -1, so isEmpty can tell a reply
 * with no figures from one whose totals are zero. A total sent as -1 is counted as absent.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class StatsResponse
{
    /* -1 marks a total that was not received */
    @SerializedName("total_mobile_usage")
    private long mTotalMobileUsage = -1;
    @SerializedName("total_wifi_usage")
    private long mTotalWifiUsage = -1;
    @SerializedName("total_roaming_usage")
    private long mTotalRoamingUsage = -1;
    /**
     * Null when the key is absent. An empty JSON object gives an empty map instead, and isEmpty
     * counts that as data.
     */
    @SerializedName("entries")
    private Map<String, UsageEntry> mEntries;
    @SerializedName("last_modified")
    private String mLastModified;

    public long getTotalMobileUsage()
    {
        return mTotalMobileUsage;
    }

    public void setTotalMobileUsage(long mTotalMobileUsage)
    {
        this.mTotalMobileUsage = mTotalMobileUsage;
    }

    public long getTotalWifiUsage()
    {
        return mTotalWifiUsage;
    }

    public void setTotalWifiUsage(long mTotalWifiUsage)
    {
        this.mTotalWifiUsage = mTotalWifiUsage;
    }

    public long getTotalRoamingUsage()
    {
        return mTotalRoamingUsage;
    }

    public void setTotalRoamingUsage(long mTotalRoamingUsage)
    {
        this.mTotalRoamingUsage = mTotalRoamingUsage;
    }

    public Map<String, UsageEntry> getEntries()
    {
        return mEntries;
    }

    public void setEntries(Map<String, UsageEntry> mEntries)
    {
        this.mEntries = mEntries;
    }

    public String getLastModified()
    {
        return mLastModified;
    }

    public void setLastModified(String mLastModified)
    {
        this.mLastModified = mLastModified;
    }

    @Override
    public String toString()
    {
        // The last-modified value is left out of this text.
        return "StatsResponse{" +
                "mTotalMobileUsage=" + mTotalMobileUsage +
                ", mTotalWifiUsage=" + mTotalWifiUsage +
                ", mTotalRoamingUsage=" + mTotalRoamingUsage +
                ", mEntries=" + mEntries +
                '}';
    }
    
    public boolean isEmpty()
    {
        // True only when all three totals are still -1 and both reference fields are null. Parsing
        // {} gives true. {"total_wifi_usage":0} gives false, because 0 differs from -1.
        return mTotalMobileUsage == -1 && mTotalWifiUsage == -1 && mTotalRoamingUsage == -1 && mEntries == null && mLastModified == null;
    }
}
