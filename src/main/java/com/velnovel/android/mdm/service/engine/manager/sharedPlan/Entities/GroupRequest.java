/*
 * Carries the fields a group-level request can send as JSON: group and device identity, admin and
 * new admin passwords, PIN values, plan settings text and per-device quotas. Gson writes each
 * field under the key named in its SerializedName annotation, and a caller sets only the fields
 * one request needs. Setters store values as given, with no checks. The quota setter keeps the
 * caller's map itself, so later changes to that map show up in this request.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class GroupRequest
{
    @SerializedName("group_id")
    private String mGroupId;
    @SerializedName("admin_password")
    private String mAdminPassword;
    @SerializedName("user_display_name")
    private String mUserDisplayName;
    @SerializedName("device_id")
    private String mDeviceId;
    @SerializedName("sim_id")
    private String mSimId;
    @SerializedName("device_display_name")
    private String mDeviceDisplayName;
    /**
     * Keyed by String with boxed Long values, so an entry may hold null. getDeviceQuotas returns
     * this same map object, not a copy.
     */
    @SerializedName("device_quotas")
    private Map<String, Long> mDeviceQuotas;
    /**
     * This is a primitive boolean, so it starts as false and can never be null, unlike the String
     * fields around it.
     */
    @SerializedName("use_relative_quotas")
    private boolean mUseRelativeQuotas;
    @SerializedName("group_pin")
    private String mGroupPin;
    @SerializedName("pin_operation")
    private String mPinOperation;
    @SerializedName("plan_config")
    private String mPlanConfig;
    @SerializedName("new_admin_password")
    private String mNewAdminPassword;
    @SerializedName("last_modified")
    private String mLastModified;
    
    public String getAdminPassword()
    {
        return mAdminPassword;
    }

    public void setAdminPassword(String mAdminPassword)
    {
        this.mAdminPassword = mAdminPassword;
    }
    
    public String getUserDisplayName()
    {
        return mUserDisplayName;
    }

    public void setUserDisplayName(String mUserDisplayName)
    {
        this.mUserDisplayName = mUserDisplayName;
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

    public String getPlanConfig()
    {
        return mPlanConfig;
    }

    public void setPlanConfig(String mPlanConfig)
    {
        this.mPlanConfig = mPlanConfig;
    }

    public String getGroupId()
    {
        return mGroupId;
    }

    public void setGroupId(String mGroupId)
    {
        this.mGroupId = mGroupId;
    }

    public String getNewAdminPassword()
    {
        return mNewAdminPassword;
    }

    public void setNewAdminPassword(String mNewAdminPassword)
    {
        this.mNewAdminPassword = mNewAdminPassword;
    }
    
    public String getGroupPin()
    {
        return mGroupPin;
    }
    
    public void setGroupPin(String mGroupPin)
    {
        this.mGroupPin = mGroupPin;
    }

    public String getPinOperation()
    {
        return mPinOperation;
    }

    public void setPinOperation(String mPinOperation)
    {
        this.mPinOperation = mPinOperation;
    }

    public String getLastModified()
    {
        return mLastModified;
    }

    public void setLastModified(String mLastModified)
    {
        this.mLastModified = mLastModified;
    }

    /**
     * The getter is named with get rather than is. Gson reads and writes the field directly, so
     * the accessor name has no effect on the JSON.
     */
    public boolean getUseRelativeQuotas()
    {
        return mUseRelativeQuotas;
    }

    public void setUseRelativeQuotas(boolean mUseRelativeQuotas)
    {
        this.mUseRelativeQuotas = mUseRelativeQuotas;
    }

    public Map<String, Long> getDeviceQuotas()
    {
        return mDeviceQuotas;
    }

    public void setDeviceQuotas(Map<String, Long> mDeviceQuotas)
    {
        this.mDeviceQuotas = mDeviceQuotas;
    }

    @Override
    public String toString()
    {
        // Prints nine fields: group id, admin password, user display name, device id, SIM id,
        // device display name, plan config, new admin password and PIN. The quota map, the
        // relative-quota flag, the PIN operation and the last-modified text do not appear in this
        // text.
        return "GroupRequest{" +
                "mGroupId='" + mGroupId + '\'' +
                ", mAdminPassword='" + mAdminPassword + '\'' +
                ", mUserDisplayName='" + mUserDisplayName + '\'' +
                ", mDeviceId='" + mDeviceId + '\'' +
                ", mSimId='" + mSimId + '\'' +
                ", mDeviceDisplayName='" + mDeviceDisplayName + '\'' +
                ", mPlanConfig='" + mPlanConfig + '\'' +
                ", mNewAdminPassword='" + mNewAdminPassword + '\'' +
                ", mGroupPin='" + mGroupPin + '\'' +
                '}';
    }
}
