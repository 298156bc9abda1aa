/*
 * Holds one app_installation_event row that links a PlanConfig and an AppVersion through
 * foreign-key columns, plus a timestamp and an integer event type. getFormattedTimestamp turns the
 * timestamp into a UTC string through DateUtils on first use and caches it in a field that is not
 * a column. toString builds a log line from the related ids. equals compares ids when both are
 * non-zero and otherwise compares the related entities, the event type and the timestamp.
 */
package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.common.util.StringUtils;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;
import com.lorsatia.tbird.core.engine.platform.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@TableName(name = "app_installation_event")
public class AppInstallationEvent {
    @Column(name = "id", primaryKey = true)
    private int id;

    @Column(name = "plan_config_id", nullable = false, foreignKey = true)
    private PlanConfig planConfig;

    @Column(name = "app_version_id", nullable = false, foreignKey = true)
    private AppVersion appVersion;

    @Column(name = "timestamp", type = 4, nullable = false)
    private Date timestamp;

    @Column(name = "event_type", nullable = false)
    private int eventType;

    private String formattedTimestamp;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final PlanConfig getPlanConfig() {
        return this.planConfig;
    }

    public final void setPlanConfig(PlanConfig planConfig) {
        this.planConfig = planConfig;
    }

    public final AppVersion getAppVersion() {
        return this.appVersion;
    }

    public final void setAppVersion(AppVersion appVersion) {
        this.appVersion = appVersion;
    }

    public final Date getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public final int getEventType() {
        return this.eventType;
    }

    public final void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public final String getFormattedTimestamp() {
        // The string is computed only on the first call; later calls return the cached value until
        // setFormattedTimestamp replaces it.
        if (this.formattedTimestamp == null) {
            this.formattedTimestamp = DateUtils.formatUtc(getTimestamp());
        }

        return this.formattedTimestamp;
    }

    public final void setFormattedTimestamp(String time) {
        this.formattedTimestamp = time;
    }

    /**
     * Copies the four content fields but leaves this instance's id and cached formatted timestamp
     * as they were, so a saved row keeps its id when it takes another event's data.
     */
    public final void copyFrom(AppInstallationEvent that) {
        this.planConfig = that.planConfig;
        this.appVersion = that.appVersion;
        this.timestamp = that.timestamp;
        this.eventType = that.eventType;
    }

    private List<String> toLogValues() {
        List<String> values = new ArrayList<>();

        values.add(String.format(Locale.CANADA, "", this.id));
        // A missing relation is logged as id 0: a null plan config gives "mPlanConfig [0]", and
        // one with id 3 gives "mPlanConfig [3]".
        values.add(String.format(Locale.CANADA, "mPlanConfig [%d]", (this.planConfig == null) ? 0 : this.planConfig.getId()));
        values.add(String.format(Locale.CANADA, "mAppVersion [%d]", (this.appVersion == null) ? 0 : this.appVersion.getId()));
        values.add(String.format(Locale.CANADA, "mTimestamp [%d]", (this.timestamp == null) ? 0L : this.timestamp.getTime()));
        values.add(String.format(Locale.CANADA, "mEventType[%s]", this.eventType));

        return values;
    }

    @Override
    public String toString() {
        return StringUtils.join(toLogValues(), ",");
    }

    @Override
    public boolean equals(Object other) {
        boolean ret = false;
        if (other != null && other instanceof AppInstallationEvent) {
            AppInstallationEvent that = (AppInstallationEvent) other;
            // When either id is zero, all four content fields are compared, so planConfig,
            // appVersion and timestamp must be non-null on this instance.
            if (this.id != 0 && that.getId() != 0) {
                ret = (this.id == that.getId());
            } else {
                ret = (this.planConfig.equals(that.getPlanConfig()) &&
                        this.appVersion.equals(that.getAppVersion()) &&
                        this.eventType == that.getEventType() &&
                        this.timestamp.equals(that.getTimestamp()));
            }
        }

        return ret;
    }
}
