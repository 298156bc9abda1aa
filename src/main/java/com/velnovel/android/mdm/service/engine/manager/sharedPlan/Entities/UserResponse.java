/*
 * Holds one user parsed from a group reply: an id, a display name and a map of DeviceResponse
 * entries keyed by String. GroupResponse keeps a list of these, and isEmpty reports a user object
 * that carried no data.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class UserResponse
{
    @SerializedName("user_id")
    private String mUserId;
    @SerializedName("user_display_name")
    private String mUserDisplayName;
    /**
     * Null when the key is absent. Otherwise each JSON object key becomes a map key, with its
     * value parsed as a DeviceResponse.
     */
    @SerializedName("devices")
    private Map<String, DeviceResponse> mDevices;

    public String getUserId()
    {
        return mUserId;
    }

    public void setUserId(String mUserId)
    {
        this.mUserId = mUserId;
    }

    public String getUserDisplayName()
    {
        return mUserDisplayName;
    }

    public void setUserDisplayName(String mUserDisplayName)
    {
        this.mUserDisplayName = mUserDisplayName;
    }

    public Map<String, DeviceResponse> getDevices()
    {
        return mDevices;
    }

    public void setDevices(Map<String, DeviceResponse> mDevices)
    {
        this.mDevices = mDevices;
    }

    @Override
    public String toString()
    {
        return "UserResponse{" +
                "mUserId='" + mUserId + '\'' +
                ", mUserDisplayName='" + mUserDisplayName + '\'' +
                ", mDevices=" + mDevices +
                '}';
    }
    
    public boolean isEmpty()
    {
        // True only when all three fields are null. A user whose devices key holds {} gets an
        // empty map and is therefore not empty.
        return mUserId == null && mUserDisplayName == null && mDevices == null;
    }
}
