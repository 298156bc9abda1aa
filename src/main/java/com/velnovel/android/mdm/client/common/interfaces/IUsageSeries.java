/*
 * A series of IUsageStat entries tied to one or more plan configurations, with stats and totals
 * read per UsageFilterEnum. Because it extends Parcelable and Comparable, implementers must write
 * themselves to a Parcel and define an ordering among series.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

import java.util.List;

public interface IUsageSeries extends Parcelable, Comparable<IUsageSeries>
{
    void setPlanConfig(IPlanConfig planConfig);

    IPlanConfig getPlanConfig();

    List<IPlanConfig> getPlanConfigs();

    void addStat(IUsageStat stat, UsageFilterEnum usageFilterEnum);

    public long getTotal(UsageFilterEnum usageFilterEnum);

    List<IUsageStat> getStats(UsageFilterEnum usageFilterEnum);

    public void setVisible(boolean visible);

    public PlanModeTypeEnum getPlanMode();

    public boolean isPrimary();
}
