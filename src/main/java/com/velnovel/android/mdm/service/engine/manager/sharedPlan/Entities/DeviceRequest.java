/*
 * Carries the fields a device-level request sends as JSON: group, user, admin password, device and
 * SIM identifiers, and a display name. Gson writes each field under the key in its SerializedName
 * annotation. So renaming a Java field leaves the JSON unchanged, while editing an annotation
 * string changes the key the server receives. Every field is a String that starts as null, and
 * each setter stores its value as given.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities;

import com.google.gson.annotations.SerializedName;

public class DeviceRequest
{
    @SerializedName("group_id")
    private String mGroupId;
    @SerializedName("user_id")
    private String mUserId;
    @SerializedName("admin_password")
    private String mAdminPassword;
    @SerializedName("device_id")
    private String mDeviceId;
    @SerializedName("sim_id")
    private String mSimId;
    @SerializedName("device_display_name")
    private String mDeviceDisplayName;
    
    public String getAdminPassword()
    {
        return mAdminPassword;
    }

    public void setAdminPassword(String mAdminPassword)
    {
        this.mAdminPassword = mAdminPassword;
    }

    public String getGroupId()
    {
        return mGroupId;
    }

    public void setGroupId(String mGroupId)
    {
        this.mGroupId = mGroupId;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public void setUserId(String mUserId)
    {
        this.mUserId = mUserId;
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

    public String getDeviceDisplayName()
    {
        return mDeviceDisplayName;
    }

    public void setDeviceDisplayName(String mDeviceDisplayName)
    {
        this.mDeviceDisplayName = mDeviceDisplayName;
    }

    @Override
    public String toString()
    {
        // Joins all six fields in declaration order, quoting each one. Unset fields print as the
        // word null inside quotes, e.g. DeviceRequest{mGroupId='g1', mUserId='null', ...}.
        return "DeviceRequest{" +
                "mGroupId='" + mGroupId + '\'' +
                ", mUserId='" + mUserId + '\'' +
                ", mAdminPassword='" + mAdminPassword + '\'' +
                ", mDeviceId='" + mDeviceId + '\'' +
                ", mSimId='" + mSimId + '\'' +
                ", mDeviceDisplayName='" + mDeviceDisplayName + '\'' +
                '}';
    }
}
