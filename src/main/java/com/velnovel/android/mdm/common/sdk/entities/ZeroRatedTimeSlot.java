/*
 * Defines a recurring weekly time window belonging to a plan config, stored by ORMLite in the
 * zero_rated_time_slot table and passed between components as a Parcelable. A slot has a start in
 * seconds after midnight, a duration in seconds and a set of weekdays kept as bit flags.
 * getIsTimeInSlot turns a Date into a weekday bit and seconds since midnight and checks both that
 * day and the day before, so a slot running past midnight still matches.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.util.DateUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "zero_rated_time_slot")
public class ZeroRatedTimeSlot implements Parcelable
{
    /**
     * One bit per weekday, Sunday in bit 0 through Saturday in bit 6, so days combine with | into
     * the single int mDays; SUNDAY | SATURDAY is 65.
     */
    public final static int SUNDAY = 1;
    public final static int MONDAY = 1 << 1;
    public final static int TUESDAY = 1 << 2;
    public final static int WEDNESDAY = 1 << 3;
    public final static int THURSDAY = 1 << 4;
    public final static int FRIDAY = 1 << 5;
    public final static int SATURDAY = 1 << 6;

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(canBeNull = false, columnName = "plan_config_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private PlanConfig mPlanConfig;

    @DatabaseField(columnName = "start_time")
    private int mStartTime;

    @DatabaseField(columnName = "duration")
    private int mDuration;

    @DatabaseField(columnName = "days")
    private int mDays;

    public ZeroRatedTimeSlot()
    {
    }

    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        mId = id;
    }

    public PlanConfig getPlanConfig()
    {
        return mPlanConfig;
    }

    public void setPlanConfig(PlanConfig planConfig)
    {
        mPlanConfig = planConfig;
    }

    public int getStartTime()
    {
        return mStartTime;
    }

    public void setStartTime(int startTime)
    {
        mStartTime = startTime;
    }

    public int getEndTime()
    {
        // May pass midnight: start 82800 with duration 7200 gives 90000, the next day's first hour.
        return mStartTime + mDuration;
    }

    public int getDuration()
    {
        return mDuration;
    }

    public void setDuration(int duration)
    {
        mDuration = duration;
    }

    public void setDays(int days)
    {
        mDays = days;
    }

    public int getDays()
    {
        return mDays;
    }

    public boolean getIsTimeInSlot(Date time)
    {
        // A dayOfWeek value d selects bit d - 1, so 1 gives SUNDAY and 7 gives SATURDAY.
        int dayBitmask = (1 << (DateUtils.dayOfWeek(time) - 1));
        long secondsSinceStartOfDay = DateUtils.timeSinceStartOfDay(time) / 1000;
        // A slot past midnight goes on into the next day: the previous day's slot, counted from that day's start.
        int previousDayBitmask = (1 << ((DateUtils.dayOfWeek(time) + 5) % 7));
        // (d + 5) % 7 is the bit of the day before, wrapping from Sunday to Saturday. A Monday
        // slot starting at 82800 for 7200 seconds, checked on Tuesday at 1800 seconds, fails the
        // Tuesday test but matches Monday at 1800 + 86400 = 88200.
        return getIsInTimeSlot(dayBitmask, secondsSinceStartOfDay)
                || getIsInTimeSlot(previousDayBitmask, secondsSinceStartOfDay + 86400);
    }

    private boolean getIsInTimeSlot(int day, long timeSinceMidnightInSeconds)
    {
        // Start is inclusive and end exclusive, so a slot from 3600 lasting 3600 seconds covers
        // 3600 up to 7199.
        return isDay(day) && timeSinceMidnightInSeconds >= getStartTime() && timeSinceMidnightInSeconds < getEndTime();
    }

    /**
     * Add or remove the day from the list of days where the zero rated time
     * slot will be in effect depending on current state
     * 
     * @param day
     *            the day to add or remove
     */
    public void toggleDays(int day)
    {
        // XOR flips each bit set in day: with mDays at 3 (SUNDAY | MONDAY), toggling MONDAY leaves
        // 1, and toggling again restores 3.
        mDays = mDays ^ day;
    }

    public boolean isDay(int day)
    {
        // True when any bit of day is set in mDays, so passing several days asks whether at least
        // one is selected.
        return (mDays & day) > 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // readFromParcel reads these five values back in this same order.
        out.writeInt(mId);
        out.writeParcelable(mPlanConfig, flags);
        out.writeInt(mStartTime);
        out.writeInt(mDuration);
        out.writeInt(mDays);
    }

    public static final Parcelable.Creator<ZeroRatedTimeSlot> CREATOR = new Parcelable.Creator<ZeroRatedTimeSlot>()
    {
        @Override
        public ZeroRatedTimeSlot createFromParcel(Parcel in)
        {
            return new ZeroRatedTimeSlot(in);
        }

        @Override
        public ZeroRatedTimeSlot[] newArray(int size)
        {
            return new ZeroRatedTimeSlot[size];
        }
    };

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mPlanConfig = (PlanConfig) in.readParcelable(PlanConfig.class.getClassLoader());
        mStartTime = in.readInt();
        mDuration = in.readInt();
        mDays = in.readInt();
    }

    public ZeroRatedTimeSlot(Parcel in)
    {
        readFromParcel(in);
    }

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mStartTime [%d]", mStartTime));
        fields.add(Logger.format("mDuration [%d]", mDuration));
        fields.add(Logger.format("mDays [%d]", mDays));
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
