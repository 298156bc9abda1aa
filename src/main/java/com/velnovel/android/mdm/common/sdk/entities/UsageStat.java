/*
 * Maps one row of the usage_stat table through ORMLite, pairing a plan configuration and an app
 * version with an interval's start and end, last-used time, foreground time, launch count and last
 * event. ORMLite creates and fills these objects through the no-argument constructor and the
 * annotated fields rather than through the setters. Equality is by content, while toString also
 * shows the database id.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Objects;

@DatabaseTable(tableName = "usage_stat")
public class UsageStat {
    /**
     * The database assigns this id when the row is first created, so it stays 0 on a new object
     * until it is saved.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;
    /**
     * Both foreign columns share one index name, so ORMLite builds a single composite index over
     * plan_config_id and app_version_id, and each column stores only the referenced object's id.
     */
    @DatabaseField(columnName = "plan_config_id", foreign = true, indexName = "usagestat_index")
    private PlanConfig mPlanConfig;
    @DatabaseField(columnName = "app_version_id", foreign = true, indexName = "usagestat_index")
    private AppVersion mAppVersion;
    /**
     * DATE_LONG stores each date as milliseconds since the epoch in an integer column.
     */
    @DatabaseField(columnName = "start_time", dataType= DataType.DATE_LONG)
    private Date mStartTime;
    @DatabaseField(columnName = "end_time", dataType= DataType.DATE_LONG)
    private Date mEndTime;
    @DatabaseField(columnName = "last_time_used", dataType= DataType.DATE_LONG)
    private Date mLastUsedTime;
    @DatabaseField(columnName = "time_in_foreground")
    private long mTimeInForeground;
    /**
     * ENUM_INTEGER stores the constant's ordinal, so reordering the IntervalTypeEnum constants
     * would change how existing rows are read back.
     */
    @DatabaseField(columnName = "interval_type", dataType = DataType.ENUM_INTEGER)
    private IntervalTypeEnum mIntervalType;
    @DatabaseField(columnName = "launch_count")
    private int mLaunchCount;
    @DatabaseField(columnName = "last_event")
    private int mLastEvent;

    /**
     * ORMLite needs this no-argument constructor to create objects when reading rows.
     */
    public UsageStat() {
        super();
    }

    public int getId() {
        return mId;
    }
    public void setId(int mId) {
        this.mId = mId;
    }
    public PlanConfig getPlanConfig() {
        return mPlanConfig;
    }
    public void setPlanConfig(PlanConfig mPlanConfig) {
        this.mPlanConfig = mPlanConfig;
    }
    public AppVersion getAppVersion() {
        return mAppVersion;
    }
    public void setAppVersion(AppVersion mAppVersion) {
        this.mAppVersion = mAppVersion;
    }
    public Date getStartTime() {
        return mStartTime;
    }
    public void setStartTime(Date mStartTime) {
        this.mStartTime = mStartTime;
    }
    public Date getEndTime() {
        return mEndTime;
    }
    public void setEndTime(Date mEndTime) {
        this.mEndTime = mEndTime;
    }
    public void setlastUsedTime(Date time){
        this.mLastUsedTime = time;
    }
    public void setTimeInForeground(long time){
        this.mTimeInForeground = time;
    }
    public IntervalTypeEnum getIntervalType() {
        return mIntervalType;
    }
    public void setIntervalType(IntervalTypeEnum mIntervalType) {
        this.mIntervalType = mIntervalType;
    }
    public void setLaunchCount (int launchCount){
        this.mLaunchCount = launchCount;
    }
    public void setLastEvent (int event){
        this.mLastEvent = event;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (!(obj instanceof UsageStat))) {
            return false;
        }

        UsageStat objectCast = (UsageStat) obj;

        // Compares every persisted field except mId and mIntervalType, so a saved row equals an
        // unsaved copy with id 0, and two rows that differ only in interval type are also equal;
        // referenced objects are compared with their own equals.
        return Objects.equals(mPlanConfig, objectCast.mPlanConfig) && Objects.equals(mAppVersion, objectCast.mAppVersion) &&
                Objects.equals(mStartTime, objectCast.mStartTime) && Objects.equals(mEndTime, objectCast.mEndTime) &&
                Objects.equals(mLastUsedTime, objectCast.mLastUsedTime) && mTimeInForeground == objectCast.mTimeInForeground &&
                mLaunchCount == objectCast.mLaunchCount && mLastEvent == objectCast.mLastEvent;
    }

    @Override
    public String toString() {
        return "UsageStat{" +
                "mId=" + mId +
                ", mPlanConfig=" + mPlanConfig +
                ", mAppVersion=" + mAppVersion +
                ", mStartTime=" + mStartTime +
                ", mEndTime=" + mEndTime +
                ", mLastUsedTime=" + mLastUsedTime +
                ", mTimeInForeground=" + mTimeInForeground +
                ", mIntervalType=" + mIntervalType +
                ", mLaunchCount=" + mLaunchCount +
                ", mLastEvent=" + mLastEvent +
                '}';
    }
}
