/*
 * Holds plan settings as JSON-mapped fields: an interface type, a usage limit with an adjustment
 * and its date, an interval type and count, a recurring flag and a start date. Unlike the response
 * classes, it has no sentinel values and no isEmpty. Numbers missing from the JSON therefore read
 * as 0 and booleans as false, and a caller cannot tell these from values that were actually sent.
 * Dates and types stay as raw strings, and nothing here parses them.
 */
package com.velnovel.android.mdm.service.engine.manager.sharedPlan.Entities;

import com.google.gson.annotations.SerializedName;

public class PlanConfig
{
    @SerializedName("interface_type")
    private String mInterfaceType;
    /**
     * Both the limit and its adjustment are longs, so an absent key reads as 0. Nothing in this
     * class combines the limit with the adjustment.
     */
    @SerializedName("usage_limit")
    private long mUsageLimit;
    @SerializedName("usage_limit_adjustment")
    private long mUsageLimitAdjustment;
    @SerializedName("usage_limit_adjustment_date")
    private String mUsageLimitAdjustmentDate;
    @SerializedName("interval_type")
    private String mIntervalType;
    /**
     * An int, so a missing count reads as 0.
     */
    @SerializedName("interval_count")
    private int mIntervalCount;
    @SerializedName("is_recurring")
    private boolean mIsRecurring;
    @SerializedName("start_date")
    private String mStartDate;

    public String getInterfaceType()
    {
        return mInterfaceType;
    }

    public void setInterfaceType(String mInterfaceType)
    {
        this.mInterfaceType = mInterfaceType;
    }

    public long getUsageLimit()
    {
        return mUsageLimit;
    }

    public void setUsageLimit(long mUsageLimit)
    {
        this.mUsageLimit = mUsageLimit;
    }

    public long getUsageLimitAdjustment()
    {
        return mUsageLimitAdjustment;
    }

    public void setUsageLimitAdjustment(long mUsageLimitAdjustment)
    {
        this.mUsageLimitAdjustment = mUsageLimitAdjustment;
    }

    public String getUsageLimitAdjustmentDate()
    {
        return mUsageLimitAdjustmentDate;
    }

    public void setUsageLimitAdjustmentDate(String mUsageLimitAdjustmentDate)
    {
        this.mUsageLimitAdjustmentDate = mUsageLimitAdjustmentDate;
    }

    public String getIntervalType()
    {
        return mIntervalType;
    }

    public void setIntervalType(String mIntervalType)
    {
        this.mIntervalType = mIntervalType;
    }

    public int getIntervalCount()
    {
        return mIntervalCount;
    }

    public void setIntervalCount(int mIntervalCount)
    {
        this.mIntervalCount = mIntervalCount;
    }
    
    public boolean getIsRecurring()
    {
        return mIsRecurring;
    }

    public void setIsRecurring(boolean mIsRecurring)
    {
        this.mIsRecurring = mIsRecurring;
    }

    public String getStartDate()
    {
        return mStartDate;
    }

    public void setStartDate(String mStartDate)
    {
        this.mStartDate = mStartDate;
    }

    @Override
    public String toString()
    {
        // Prints all eight fields in declaration order and quotes the String ones. A new object
        // gives, for example, mUsageLimit=0 and mIntervalType='null'.
        return "PlanConfig{" +
                "mInterfaceType='" + mInterfaceType + '\'' +
                ", mUsageLimit=" + mUsageLimit +
                ", mUsageLimitAdjustment=" + mUsageLimitAdjustment +
                ", mUsageLimitAdjustmentDate='" + mUsageLimitAdjustmentDate + '\'' +
                ", mIntervalType='" + mIntervalType + '\'' +
                ", mIntervalCount=" + mIntervalCount +
                ", mIsRecurring=" + mIsRecurring +
                ", mStartDate='" + mStartDate + '\'' +
                '}';
    }
}
