/*
 * One usage record with a name, date, app and location, usage per plan mode, and sent, received
 * and total byte counts. As a Parcelable and Comparable, it can travel in a Parcel and be ordered
 * against other stats.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import java.util.Date;

public interface IUsageStat extends Parcelable, Comparable<IUsageStat>
{
    public long getUsage(PlanModeTypeEnum planModeTypeEnum);

    public String getName();

    public void setBytesSent(long bytes);

    public void setUsage(PlanModeTypeEnum planModeTypeEnum, long bytes);

    public Date getDate();

    public void setBytesReceived(long bytes);

    public long getBytesSent();

    public long getBytesReceived();

    public long getBytesTotal();

    public App getApp();

    public Location getLocation();

}
