/*
 * Carries a user-level request to send as JSON: group id, user id, user display name and admin
 * password. Each is a String that starts as null and is stored as given.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities;

import com.google.gson.annotations.SerializedName;

public class UserRequest
{
    @SerializedName("group_id")
    private String mGroupId;
    @SerializedName("user_id")
    private String mUserId;
    @SerializedName("user_display_name")
    private String mUserDisplayName;
    /**
     * Uses the same JSON key as the admin password fields in DeviceRequest and GroupRequest.
     */
    @SerializedName("admin_password")
    private String mAdminPassword;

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

    public String getUserDisplayName()
    {
        return mUserDisplayName;
    }

    public void setUserDisplayName(String mUserDisplayName)
    {
        this.mUserDisplayName = mUserDisplayName;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public void setUserId(String mUserId)
    {
        this.mUserId = mUserId;
    }

    @Override
    public String toString()
    {
        // Prints all four fields in declaration order. Unset fields show as the word null in
        // quotes.
        return "UserRequest{" +
                "mGroupId='" + mGroupId + '\'' +
                ", mUserId='" + mUserId + '\'' +
                ", mUserDisplayName='" + mUserDisplayName + '\'' +
                ", mAdminPassword='" + mAdminPassword + '\'' +
                '}';
    }
}
