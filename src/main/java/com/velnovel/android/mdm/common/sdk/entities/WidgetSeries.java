/*
 * Holds one widget's usage figures together with its plan configs and triggered alerts, and passes
 * them between processes as a Parcelable. The usage limit is the first plan config's limit plus a
 * rollover adjustment, and overage compares total usage against that sum. writeToParcel and
 * readFromParcel must handle the six fields in the same order, and toString lists the same values
 * through getFields.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WidgetSeries implements Parcelable
{
    private boolean mIsVisible;

    /**
     * The first entry is treated as the base plan by getBasePlanConfig and so sets the usage
     * limit.
     */
    private List<IPlanConfig> mPlanConfigs;

    private List<ITriggeredAlert> mTriggeredAlerts;

    private long mForecastUsage;

    private long mTotalUsage;

    /**
     * Added to the base plan's limit in getUsageLimit; a negative value lowers the limit.
     */
    private long mRolloverAdjustment;

    /**
     * Starts both lists empty so that addPlanConfig, the size checks and getFields can run before
     * any setter is called.
     */
    public WidgetSeries()
    {
        mPlanConfigs = new ArrayList<IPlanConfig>();
        mTriggeredAlerts = new ArrayList<ITriggeredAlert>();
    }

    public boolean getIsVisible()
    {
        return mIsVisible;
    }

    public void setIsVisible(boolean visible)
    {
        mIsVisible = visible;
    }

    public List<IPlanConfig> getPlanConfigs()
    {
        return mPlanConfigs;
    }

    public void setTriggeredAlerts(List<ITriggeredAlert> alerts)
    {
        mTriggeredAlerts = alerts;
    }

    public long getTotalUsage()
    {
        return mTotalUsage;
    }

    public void setTotalUsage(long totalUsage)
    {
        mTotalUsage = totalUsage;
    }

    public long getForecastUsage()
    {
        return mForecastUsage;
    }

    public void setForecastUsage(long forecastUsage)
    {
        mForecastUsage = forecastUsage;
    }

    public void setRolloverAdjustment(long rolloverAdjustment)
    {
        mRolloverAdjustment = rolloverAdjustment;
    }

    public void addPlanConfig(IPlanConfig planConfig)
    {
        mPlanConfigs.add(planConfig);
    }

    public IPlanConfig getBasePlanConfig()
    {
        // Returns null rather than throwing when no plan config has been added.
        return (mPlanConfigs != null && mPlanConfigs.size() > 0) ? mPlanConfigs.get(0) : null;
    }

    public boolean getIsInOverage()
    {
        // A limit of zero or less counts as no limit, so such a series is never in overage; with a
        // limit of 1200, total usage 1201 is overage and 1200 is not.
        long usageLimit = getUsageLimit();
        return (usageLimit > 0 && mTotalUsage > usageLimit);
    }

    public boolean getHasUnacknowledgedAlerts()
    {
        // Any alert in the list counts as unacknowledged; an empty list gives false.
        return mTriggeredAlerts.size() > 0;
    }

    public long getUsageLimit()
    {
        // Needs at least one plan config, because getBasePlanConfig gives null for an empty list;
        // a base limit of 1000 with a rollover of 200 gives 1200.
        return getBasePlanConfig().getUsageLimit() + mRolloverAdjustment;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The boolean travels as one byte, 1 for true and 0 for false, and readFromParcel must
        // read these six values back in this same order.
        out.writeByte((byte) (mIsVisible ? 1 : 0));
        out.writeList(mPlanConfigs);
        out.writeList(mTriggeredAlerts);
        out.writeLong(mTotalUsage);
        out.writeLong(mForecastUsage);
        out.writeLong(mRolloverAdjustment);
    }

    private void readFromParcel(Parcel in)
    {
        // Parcel.readList appends into the list it is given, so fresh lists are made before
        // reading.
        mPlanConfigs = new ArrayList<IPlanConfig>();
        mTriggeredAlerts = new ArrayList<ITriggeredAlert>();

        mIsVisible = in.readByte() == 1;
        in.readList(mPlanConfigs, IPlanConfig.class.getClassLoader());
        in.readList(mTriggeredAlerts, ITriggeredAlert.class.getClassLoader());
        mTotalUsage = in.readLong();
        mForecastUsage = in.readLong();
        mRolloverAdjustment = in.readLong();
    }

    public static final Parcelable.Creator<WidgetSeries> CREATOR = new Parcelable.Creator<WidgetSeries>()
    {
        public WidgetSeries createFromParcel(Parcel in)
        {
            return new WidgetSeries(in);
        }

        public WidgetSeries[] newArray(int size)
        {
            return new WidgetSeries[size];
        }
    };

    public WidgetSeries(Parcel in)
    {
        readFromParcel(in);
    }

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mIsVisible [%s]", String.valueOf(mIsVisible)));
        fields.add(Logger.format("mPlanConfigs [%d]", mPlanConfigs.size()));
        fields.add(Logger.format("mTriggeredAlerts [%d]", mTriggeredAlerts.size()));
        fields.add(Logger.format("mTotalUsage [%d]", mTotalUsage));
        fields.add(Logger.format("mForecastUsage [%d]", mForecastUsage));
        fields.add(Logger.format("mRolloverAdjustment [%d]", mRolloverAdjustment));
        // Each plan config and alert adds its own entry after the six summary entries.
        for (IPlanConfig planConfig : mPlanConfigs)
        {
            fields.add(Logger.format("PlanConfig [%s]", planConfig.getId()));
        }
        for (ITriggeredAlert triggeredAlert : mTriggeredAlerts)
        {
            fields.add(Logger.format("TriggeredAlert [%d]", triggeredAlert.getId()));
        }
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
