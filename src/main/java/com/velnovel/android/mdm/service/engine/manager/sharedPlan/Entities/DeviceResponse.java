/*
 * Holds one device entry parsed from a server reply: a display name, a quota and a last-update
 * text. isEmpty tells apart a reply that carried none of them.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities;

import com.google.gson.annotations.SerializedName;

public class DeviceResponse
{
    @SerializedName("device_display_name")
    private String mDeviceDisplayName;
    @SerializedName("device_quota")
    private long mDeviceQuota = -1;             /* -1 marks a quota that was not received */
    @SerializedName("last_update")
    private String mLastUpdate;

    public String getDeviceDisplayName()
    {
        return mDeviceDisplayName;
    }

    public void setDeviceDisplayName(String mDeviceDisplayName)
    {
        this.mDeviceDisplayName = mDeviceDisplayName;
    }

    public String getLastUpdate()
    {
        return mLastUpdate;
    }

    public void setLastUpdate(String mLastUpdate)
    {
        this.mLastUpdate = mLastUpdate;
    }

    public long getDeviceQuota()
    {
        return mDeviceQuota;
    }

    public void setDeviceQuota(long mDeviceQuota)
    {
        this.mDeviceQuota = mDeviceQuota;
    }
    
    @Override
    public String toString()
    {
        return "DeviceResponse{" +
                "mDeviceDisplayName='" + mDeviceDisplayName + '\'' +
                ", mDeviceQuota=" + mDeviceQuota +
                ", mLastUpdate='" + mLastUpdate + '\'' +
                '}';
    }
    
    /**
     * True only when all three fields still hold their starting values of null, -1 and null. Gson
     * keeps a field's initializer when its key is absent, so parsing {} gives true, while a
     * received quota of 0 gives false. A quota sent as -1 also counts as absent.
     */
    public boolean isEmpty()
    {
        return mDeviceDisplayName == null && mDeviceQuota == -1 && mLastUpdate == null;
    }
}
