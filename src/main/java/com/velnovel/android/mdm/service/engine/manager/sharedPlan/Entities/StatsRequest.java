/*
 * Carries a usage query to send as JSON: group, device and SIM identifiers, a lower and an upper
 * boundary, and a last-modified value. All six fields are Strings that start as null and are
 * stored as given. The boundaries stay plain text, and nothing here parses or compares them.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities;

import com.google.gson.annotations.SerializedName;

public class StatsRequest
{
    @SerializedName("group_id")
    private String mGroupId;
    @SerializedName("device_id")
    private String mDeviceId;
    @SerializedName("sim_id")
    private String mSimId;
    @SerializedName("lower_boundary")
    private String mLowerBoundary;
    @SerializedName("upper_boundary")
    private String mUpperBoundary;
    /**
     * Uses the same JSON key as the last-modified fields in StatsResponse, GroupRequest and
     * GroupResponse.
     */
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

    public String getLowerBoundary()
    {
        return mLowerBoundary;
    }

    public void setLowerBoundary(String mLowerBoundary)
    {
        this.mLowerBoundary = mLowerBoundary;
    }

    public String getUpperBoundary()
    {
        return mUpperBoundary;
    }

    public void setUpperBoundary(String mUpperBoundary)
    {
        this.mUpperBoundary = mUpperBoundary;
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
        // Lists the three identifiers and the two boundaries. The last-modified value is not
        // printed.
        return "StatsRequest{" +
                "mGroupId='" + mGroupId + '\'' +
                ", mDeviceId='" + mDeviceId + '\'' +
                ", mSimId='" + mSimId + '\'' +
                ", mLowerBoundary='" + mLowerBoundary + '\'' +
                ", mUpperBoundary='" + mUpperBoundary + '\'' +
                '}';
    }
}
