package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;
import com.lorsatia.tbird.core.engine.platform.util.DateUtils;
import java.util.Date;

/**
 * A usage record, accumulating ingress and egress usage.
 */
@TableName(name = "usage")
public class Usage {
    /**
     * Only the plan config link is required; app version, networks and screen session may be null.
     */
    @Column(name = "id", primaryKey = true)
    private int id;

    /**
     * Not nullable, so every usage row needs a plan config before saving.
     */
    @Column(name = "plan_config_id", foreignKey = true)
    private PlanConfig planConfig;

    @Column(name = "app_version_id", nullable = true, foreignKey = true)
    private AppVersion appVersion;

    @Column(name = "mobile_network_id", nullable = true, foreignKey = true)
    private MobileNetwork mobileNetwork;

    @Column(name = "wifi_network_id", nullable = true, foreignKey = true)
    private WifiNetwork wifiNetwork;

    @Column(name = "screen_session_id", nullable = true, foreignKey = true)
    private ScreenSession screenSession;

    /**
     * Column type 5, the same as usage_category below.
     */
    @Column(name = "radio_access_technology", type = 5)
    private RadioAccessTechnology radioAccessTechnology;

    /**
     * Type 4, as for Location's start time; the offset is kept in its own column, not in the Date.
     */
    @Column(name = "timestamp", type = 4)
    private Date timestamp;

    @Column(name = "time_zone_offset")
    private int timeZoneOffset;

    @Column(name = "usage_category", type = 5)
    private UsageCategory usageCategory;

    /**
     * Running totals, changed through set, add and, for egress only, reset.
     */
    @Column(name = "ingress_usage")
    private long ingressUsage;

    @Column(name = "egress_usage")
    private long egressUsage;

    @Column(name = "flags")
    private long flags;

    @Column(name = "backfill_period")
    private int backfillPeriod;

    /**
     * Not a column, so it is not saved; it is rebuilt on demand from the timestamp.
     */
    private String formattedTimestamp;

    /**
     * Leaves ID 0, counters 0 and all links null; equals and hashCode accept null links.
     */
    public Usage() {
    }

    /**
     * Returns the ID.
     *
     * @return the ID
     */
    public final int getId() {
        return id;
    }

    /**
     * Sets the ID.
     *
     * @param id the ID to set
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
     * Returns the mobile network.
     *
     * @return the mobile network
     */
    public final MobileNetwork getMobileNetwork() {
        return mobileNetwork;
    }

    /**
     * Sets the mobile network.
     *
     * @param mobileNetwork the mobile network to set
     */
    public final void setMobileNetwork(MobileNetwork mobileNetwork) {
        this.mobileNetwork = mobileNetwork;
    }

    /**
     * Returns the wifi network.
     *
     * @return the wifi network
     */
    public final WifiNetwork getWifiNetwork() {
        return wifiNetwork;
    }

    /**
     * Sets the wifi network.
     *
     * @param wifiNetwork the wifi network to set
     */
    public final void setWifiNetwork(WifiNetwork wifiNetwork) {
        this.wifiNetwork = wifiNetwork;
    }

    /**
     * Returns the radio access technology.
     *
     * @return the radio access technology
     */
    public final RadioAccessTechnology getRadioAccessTechnology() {
        return radioAccessTechnology;
    }

    /**
     * Sets the radio access technology.
     *
     * @param radioAccessTechnology the radio access technology to set
     */
    public final void setRadioAccessTechnology(RadioAccessTechnology radioAccessTechnology) {
        this.radioAccessTechnology = radioAccessTechnology;
    }

    /**
     * Returns the timestamp.
     *
     * @return the timestamp
     */
    public final Date getTimestamp() {
        // Returns the stored Date itself, not a copy, so changing it changes this usage's
        // timestamp.
        return timestamp;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp the timestamp to set
     */
    public final void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the time zone offset.
     *
     * @return the time zone offset
     */
    public final int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    /**
     * Sets the time zone offset.
     *
     * @param timeZoneOffset the time zone offset to set
     */
    public final void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    /**
     * Returns the usage category.
     *
     * @return the category
     */
    public final UsageCategory getUsageCategory() {
        return usageCategory;
    }

    /**
     * Sets the usage category.
     *
     * @param usageCategory the category to set
     */
    public final void setUsageCategory(UsageCategory usageCategory) {
        this.usageCategory = usageCategory;
    }

    /**
     * Returns the ingress usage.
     *
     * @return the ingress usage
     */
    public final long getIngressUsage() {
        return ingressUsage;
    }

    /**
     * Sets the ingress usage.
     *
     * @param ingressUsage the ingress usage to set
     */
    public final void setIngressUsage(long ingressUsage) {
        // Replaces the running total, unlike addIngressUsage.
        this.ingressUsage = ingressUsage;
    }

    /**
     * Adds the given value to ingress usage.
     *
     * @param ingressUsage the ingress usage to add
     */
    public final void addIngressUsage(long ingressUsage) {
        // Adds to the running total with plain long arithmetic, with no clamp for negatives or
        // overflow.
        this.ingressUsage = this.ingressUsage + ingressUsage;
    }

    /**
     * Returns the egress usage.
     *
     * @return the egress usage
     */
    public final long getEgressUsage() {
        return egressUsage;
    }

    /**
     * Resets egress usage back to zero.
     */
    public final void resetEgressUsage() {
        // Only egress has a reset; ingress can only be set or added to.
        this.egressUsage = 0;
    }

    /**
     * Adds the given value to egress usage.
     *
     * @param egressUsage the value to add
     */
    public final void addEgressUsage(long egressUsage) {
        // Same unclamped addition as ingress: 100 then 50 gives 150.
        this.egressUsage = this.egressUsage + egressUsage;
    }

    /**
     * Returns the flags.
     *
     * @return the flags
     */
    public final long getFlags() {
        return flags;
    }

    /**
     * Sets the flags.
     *
     * @param flags the flags to set
     */
    public final void setFlags(long flags) {
        this.flags = flags;
    }

    /**
     * Returns the backfill period.
     *
     * @return the backfill period
     */
    public final int getBackfillPeriod() {
        return backfillPeriod;
    }

    /**
     * Sets the backfill period.
     *
     * @param backfillPeriod the backfill period to set
     */
    public final void setBackfillPeriod(int backfillPeriod) {
        this.backfillPeriod = backfillPeriod;
    }

    /**
     * Returns the screen session.
     *
     * @return the screen session
     */
    public final ScreenSession getScreenSession() {
        return screenSession;
    }

    /**
     * Sets the screen session.
     *
     * @param screenSession the screen session to set
     */
    public final void setScreenSession(ScreenSession screenSession) {
        this.screenSession = screenSession;
    }

    /**
     * Returns the formatted usage timestamp, formatting it on first use.
     *
     * @return a formatted timestamp
     */
    public final String getFormattedTimestamp() {
        // Formatted once and cached; a later setTimestamp does not clear the cache, so the old
        // string is still returned until setFormattedTimestamp changes it.
        if (formattedTimestamp == null) {
            // Only the timestamp is passed in; timeZoneOffset plays no part in the formatted
            // string.
            formattedTimestamp = DateUtils.formatUtc(getTimestamp());
        }
        return formattedTimestamp;
    }

    public final void setFormattedTimestamp(String formattedTimestamp) {
        // Overwrites the cache; passing null makes the next getFormattedTimestamp format the
        // timestamp again.
        this.formattedTimestamp = formattedTimestamp;
    }

    @Override
    public String toString() {
        // Linked objects appear through their own toString; formattedTimestamp is left out.
        return "Usage{" + "mId=" + id + ", mPlanConfig=" + planConfig + ", mAppVersion=" + appVersion
                + ", mMobileNetwork=" + mobileNetwork + ", mWifiNetwork=" + wifiNetwork + ", mScreenSession="
                + screenSession + ", mRadioAccessTechnology=" + radioAccessTechnology
                + ", mUsageTimestamp=" + timestamp + ", mTimeZoneOffset=" + timeZoneOffset
                + ", mUsageCategory=" + usageCategory + ", mIngressUsage=" + ingressUsage
                + ", mEgressUsage=" + egressUsage + ", mFlags=" + flags
                + ", mBackfillPeriod=" + backfillPeriod + '}';
    }

    /**
     * Compares traffic, time and all links, but ignores the ID, flags and backfill period, so two
     * saved rows with the same content are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass, so subclasses never compare equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Usage that = (Usage) o;

        // Primitive fields are compared first, before any object link.
        if (egressUsage != that.egressUsage) {
            return false;
        }
        if (ingressUsage != that.ingressUsage) {
            return false;
        }
        if (timeZoneOffset != that.timeZoneOffset) {
            return false;
        }
        // Each link matches when both are null or the left one's equals accepts the right; a null
        // on one side only means unequal.
        if (appVersion != null ? !appVersion.equals(that.appVersion) : that.appVersion != null) {
            return false;
        }
        if (mobileNetwork != null ? !mobileNetwork.equals(that.mobileNetwork)
                : that.mobileNetwork != null) {
            return false;
        }
        // PlanConfig equality is by ID, so two usages linked to unsaved plan configs (both ID 0)
        // match on this link.
        if (planConfig != null ? !planConfig.equals(that.planConfig) : that.planConfig != null) {
            return false;
        }
        // Reference comparison is enough: RadioAccessTechnology instances come only from the fixed
        // constants, and UsageCategory is an enum.
        if (radioAccessTechnology != that.radioAccessTechnology) {
            return false;
        }
        if (usageCategory != that.usageCategory) {
            return false;
        }
        // Date equality compares the millisecond instant, so formatting plays no part.
        if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null) {
            return false;
        }
        if (wifiNetwork != null ? !wifiNetwork.equals(that.wifiNetwork)
                : that.wifiNetwork != null) {
            return false;
        }
        if (screenSession != null ? !screenSession.equals(that.screenSession)
                : that.screenSession != null) {
            return false;
        }

        // Reached only when every compared field matches.
        return true;
    }

    /**
     * Uses the same fields as equals; a field added to one must be added to the other.
     */
    @Override
    public int hashCode() {

        // Seeded with the plan config hash, which is its ID; each further field multiplies by 31
        // and adds, with 0 for null.
        int result = planConfig != null ? planConfig.hashCode() : 0;
        result = 31 * result + (appVersion != null ? appVersion.hashCode() : 0);
        result = 31 * result + (mobileNetwork != null ? mobileNetwork.hashCode() : 0);
        result = 31 * result + (wifiNetwork != null ? wifiNetwork.hashCode() : 0);
        result = 31 * result + (screenSession != null ? screenSession.hashCode() : 0);

        result = 31 * result + (radioAccessTechnology != null ? radioAccessTechnology.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        // The offset is an int and is added as is.
        result = 31 * result + timeZoneOffset;
        // UsageCategory is an enum, so its hash is identity-based and can differ between runs;
        // stored values are unaffected.
        result = 31 * result + (usageCategory != null ? usageCategory.hashCode() : 0);
        // Folds the 64-bit value into 32 bits by XOR of the high and low halves, the same approach
        // Long.hashCode uses.
        result = 31 * result + (int) (ingressUsage ^ ingressUsage >>> 32);
        // For example, egressUsage 4294967297 (2^32 + 1) has high and low halves of 1 and 1, which
        // fold to 0.
        result = 31 * result + (int) (egressUsage ^ egressUsage >>> 32);

        return result;
    }
}
