package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;

/**
 * A plan configuration instance.
 */
@TableName(name = "plan_config")
public class PlanConfig {
    /**
     * Because equals and hashCode use only the ID, unsaved configs (ID 0) collapse into one entry
     * in a set or map.
     */
    @Column(name = "id", primaryKey = true)
    private int id;

    /**
     * Not marked nullable, unlike the subscriber's own network link, so every plan config needs a
     * subscriber.
     */
    @Column(name = "mobile_subscriber_id", foreignKey = true)
    private MobileSubscriber mobileSubscriber;

    /**
     * Kept as a string ID rather than a typed value.
     */
    @Column(name = "plan_mode_type")
    private String planModeType;

    /**
     * Stored with column type 0, while Usage stores the same enum with type 5, so the two tables
     * may hold the category in different forms.
     */
    @Column(name = "usage_category", type = 0)
    private UsageCategory usageCategory;

    /**
     * The field is roaming, stored under the column is_roaming.
     */
    @Column(name = "is_roaming")
    private boolean roaming;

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
     * Returns the mobile subscriber.
     *
     * @return the mobile subscriber
     */
    public final MobileSubscriber getMobileSubscriber() {
        return mobileSubscriber;
    }

    /**
     * Sets the mobile subscriber.
     *
     * @param mobileSubscriber the mobile subscriber to set
     */
    public final void setMobileSubscriber(MobileSubscriber mobileSubscriber) {
        // Must hold a subscriber before saving, since the column is not nullable.
        this.mobileSubscriber = mobileSubscriber;
    }

    /**
     * ID of a plan mode type.
     *
     * @return plan mode type ID
     */
    public final String getPlanModeType() {
        return planModeType;
    }

    public final void setPlanModeType(String planModeType) {
        this.planModeType = planModeType;
    }

    /**
     * The usage category this plan config related to.
     *
     * @return the usage category
     */
    public final UsageCategory getUsageCategory() {
        return usageCategory;
    }

    /**
     * Sets the usage category.
     *
     * @param usageCategory the usage category
     */
    public final void setUsageCategory(UsageCategory usageCategory) {
        this.usageCategory = usageCategory;
    }

    /**
     * Whether this plan config related to roaming.
     *
     * @return true if this plan config related to roaming
     */
    public final boolean isRoaming() {
        return roaming;
    }

    /**
     * Sets roaming flag.
     *
     * @param roaming true if this plan config related to roaming
     */
    public final void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    /**
     * Identity is the ID alone; subscriber, mode, category and roaming are ignored, so two unsaved
     * configs (ID 0) always compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a PlanConfig.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PlanConfig that = (PlanConfig) o;

        return id == that.id;
    }

    /**
     * Returns the ID to stay consistent with equals, which compares only the ID.
     */
    @Override
    public int hashCode() {
        // For example, ID 7 hashes to 7, and every unsaved config hashes to 0.
        return id;
    }
}
