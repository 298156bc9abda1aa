/*
 * Holds a group record parsed from a server reply: identifiers, a PIN and its expiry text, an
 * admin password with a validity flag, plan config text, a relative-quota flag, a list of users
 * and a last-modified value. Users nest as UserResponse objects, and each of those holds its own
 * map of DeviceResponse entries, so one parse fills the whole group tree. isEmpty lets a caller
 * tell a reply with no group data from one that has some.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupResponse
{
    @SerializedName("group_id")
    private String mGroupId;
    @SerializedName("group_pin")
    private String mGroupPin;
    @SerializedName("pin_expiration_timestamp")
    private String mPinExpirationTimestamp;
    @SerializedName("admin_password")
    private String mAdminPassword;
    /**
     * Because this is primitive, a reply without the key leaves it false. isEmpty does not look at
     * this field.
     */
    @SerializedName("is_password_valid")
    private boolean mIsPasswordValid;
    @SerializedName("plan_config")
    private String mPlanConfig;
    @SerializedName("use_relative_quotas")
    private boolean mUseRelativeQuotas;
    /**
     * Null when the key is absent. An empty JSON array gives an empty list instead, and isEmpty
     * counts that as data.
     */
    @SerializedName("users")
    private List<UserResponse> mUsers;
    @SerializedName("last_modified")
    private String mLastModified;

    public String getGroupId()
    {
        return mGroupId;
    }

    public void setGroupId(String mGroupId)
    {
        this.mGroupId = mGroupId;
    }

    public String getGroupPin()
    {
        return mGroupPin;
    }

    public void setGroupPin(String mGroupPin)
    {
        this.mGroupPin = mGroupPin;
    }

    public String getPinExpirationTimestamp()
    {
        return mPinExpirationTimestamp;
    }

    public void setPinExpirationTimestamp(String mPinExpirationTimestamp)
    {
        this.mPinExpirationTimestamp = mPinExpirationTimestamp;
    }

    public String getAdminPassword()
    {
        return mAdminPassword;
    }

    public void setAdminPassword(String mAdminPassword)
    {
        this.mAdminPassword = mAdminPassword;
    }

    public boolean getIsPasswordValid()
    {
        return mIsPasswordValid;
    }

    public void setIsPasswordValid(boolean mIsPasswordValid)
    {
        this.mIsPasswordValid = mIsPasswordValid;
    }

    public String getPlanConfig()
    {
        return mPlanConfig;
    }

    public void setPlanConfig(String mPlanConfig)
    {
        this.mPlanConfig = mPlanConfig;
    }
    
    public List<UserResponse> getUsers()
    {
        return mUsers;
    }

    public void setUsers(List<UserResponse> mUsers)
    {
        this.mUsers = mUsers;
    }

    public String getLastModified()
    {
        return mLastModified;
    }

    public void setLastModified(String mLastModified)
    {
        this.mLastModified = mLastModified;
    }

    public boolean getUseRelativeQuotas()
    {
        return mUseRelativeQuotas;
    }

    public void setUseRelativeQuotas(boolean mUseRelativeQuotas)
    {
        this.mUseRelativeQuotas = mUseRelativeQuotas;
    }

    @Override
    public String toString()
    {
        return "GroupResponse{" +
                "mGroupId='" + mGroupId + '\'' +
                ", mGroupPin='" + mGroupPin + '\'' +
                ", mPinExpirationTimestamp='" + mPinExpirationTimestamp + '\'' +
                ", mAdminPassword='" + mAdminPassword + '\'' +
                ", mIsPasswordValid=" + mIsPasswordValid +
                ", mPlanConfig='" + mPlanConfig + '\'' +
                ", mUseRelativeQuotas='" + mUseRelativeQuotas + '\'' +
                ", mUsers=" + mUsers +
                ", mLastModified='" + mLastModified + '\'' +
                '}';
    }
    
    /**
     * True only when all seven reference fields are null. The two booleans are left out because
     * false is also their value when the key is missing. So {"is_password_valid":true} alone still
     * reports empty, while {"users":[]} does not.
     */
    public boolean isEmpty()
    {
        return mGroupId == null && mGroupPin == null && mPinExpirationTimestamp == null && mAdminPassword == null && mPlanConfig == null && mUsers == null && mLastModified == null;
    }
}
