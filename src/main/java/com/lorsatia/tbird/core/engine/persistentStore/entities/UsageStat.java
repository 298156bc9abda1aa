package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;
import java.util.Date;

/**
 * An app usage history snapshot: app stats bundled to a specific time duration with a specific plan config.
 */
@TableName(name = "usage_stat")
public class UsageStat {

    /**
     * The ID is write-only here and does not affect equals.
     */
    @Column(name = "id", primaryKey = true)
    private int id;

    @Column(name = "plan_config_id", foreignKey = true)
    private PlanConfig planConfig;

    /**
     * Unlike Usage, the app version link is required, since a stat always belongs to one app.
     */
    @Column(name = "app_version_id", foreignKey = true)
    private AppVersion appVersion;

    @Column(name = "start_time", type = 4)
    private Date startTime;

    @Column(name = "end_time", type = 4)
    private Date endTime;

    @Column(name = "last_time_used", type = 4)
    private Date lastTimeUsed;

    @Column(name = "time_in_foreground")
    private long timeInForeground;

    /**
     * Holds a raw interval type constant; no range check is made here.
     */
    @Column(name = "interval_type")
    private int intervalType;

    @Column(name = "launch_count")
    private int launchCount;

    /**
     * Holds a raw event code as given, with no check.
     */
    @Column(name = "last_event")
    private int lastEvent;

    /**
     * @param id usage stat id
     */
    public final void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the planConfig.
     *
     * @return the planConfig
     */
    public final PlanConfig getPlanConfig() {
        return planConfig;
    }

    /**
     * Sets the plan configuration.
     *
     * @param planConfig the planConfig to set
     */
    public final void setPlanConfig(PlanConfig planConfig) {
        this.planConfig = planConfig;
    }

    /**
     * Returns the app version.
     *
     * @return the app version
     */
    public final AppVersion getAppVersion() {
        return appVersion;
    }

    /**
     * Sets the app version.
     *
     * @param appVersion the app version to set
     */
    public final void setAppVersion(AppVersion appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Returns the start time.
     *
     * @return the start time
     */
    public final Date getStartTime() {
        return startTime;
    }

    /**
     * Sets the start time.
     *
     * @param startTime the start time to set
     */
    public final void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Returns the end time.
     *
     * @return the end time
     */
    public final Date getEndTime() {
        return endTime;
    }

    /**
     * Sets the end time.
     *
     * @param endTime the end time to set
     */
    public final void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * @return timestamp
     */
    public final Date getLastTimeUsed() {
        return lastTimeUsed;
    }

    /**
     * @param lastTimeUsed timestamp
     */
    public final void setLastTimeUsed(Date lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    /**
     * @param timeInForeground time of App in foreground
     */
    public final void setTimeInForeground(long timeInForeground) {
        this.timeInForeground = timeInForeground;
    }

    /**
     * @return interval type
     */
    public final int getIntervalType() {
        return intervalType;
    }

    /**
     * @param intervalType interval type constant
     */
    public final void setIntervalType(int intervalType) {
        this.intervalType = intervalType;
    }

    /**
     * @param launchCount how many times the App has been launched
     */
    public final void setLaunchCount(int launchCount) {
        this.launchCount = launchCount;
    }

    /**
     * @param lastEvent last application event
     */
    public final void setLastEvent(int lastEvent) {
        this.lastEvent = lastEvent;
    }

    /**
     * Compares all stored fields except the ID and interval type, so stats that differ only in
     * interval type are equal. hashCode is not overridden, so equal instances may hash
     * differently.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UsageStat that = (UsageStat) o;

        if (planConfig != null ? !planConfig.equals(that.planConfig) : that.planConfig != null) {
            return false;
        }
        if (appVersion != null ? !appVersion.equals(that.appVersion) : that.appVersion != null) {
            return false;
        }
        // Each date is compared null-safely: two nulls match, while one null and one value do not.
        if (startTime != null ? !startTime.equals(that.startTime) : that.startTime != null) {
            return false;
        }
        if (endTime != null ? !endTime.equals(that.endTime) : that.endTime != null) {
            return false;
        }
        if (lastTimeUsed != null ? !lastTimeUsed.equals(that.lastTimeUsed) : that.lastTimeUsed != null) {
            return false;
        }
        if (timeInForeground != that.timeInForeground) {
            return false;
        }
        if (launchCount != that.launchCount) {
            return false;
        }
        if (lastEvent != that.lastEvent) {
            return false;
        }

        return true;
    }

}
