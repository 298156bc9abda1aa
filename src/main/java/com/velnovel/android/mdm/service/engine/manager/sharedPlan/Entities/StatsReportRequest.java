/*
 * Carries one device's usage report to send as JSON: group, device and SIM identifiers, plus a map
 * of UsageEntry values under the key entries. Setters keep the references they are given, so the
 * entries map stays shared with the caller that built it.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class StatsReportRequest
{
    @SerializedName("group_id")
    private String mGroupId;
    @SerializedName("device_id")
    private String mDeviceId;
    @SerializedName("sim_id")
    private String mSimId;
    /**
     * Keys are Strings the caller chooses. Each value is written through UsageEntry's own
     * annotated fields.
     */
    @SerializedName("entries")
    private Map<String, UsageEntry> mEntries;

    public String getGroupId()
    {
        return mGroupId;
    }

    public void setGroupId(String mGroupId)
    {
        this.mGroupId = mGroupId;
    }

    public String getDeviceId()
    {
        return mDeviceId;
    }

    public void setDeviceId(String mDeviceId)
    {
        this.mDeviceId = mDeviceId;
    }

    public String getSimId()
    {
        return mSimId;
    }

    public void setSimId(String mSimId)
    {
        this.mSimId = mSimId;
    }

    public Map<String, UsageEntry> getEntries()
    {
        return mEntries;
    }

    public void setEntries(Map<String, UsageEntry> mEntries)
    {
        this.mEntries = mEntries;
    }

    @Override
    public String toString()
    {
        // Prints the map with its own toString, which calls UsageEntry.toString for each value.
        return "StatsReportRequest{" +
                "mGroupId='" + mGroupId + '\'' +
                ", mDeviceId='" + mDeviceId + '\'' +
                ", mSimId='" + mSimId + '\'' +
                ", mEntries=" + mEntries +
                '}';
    }
}
