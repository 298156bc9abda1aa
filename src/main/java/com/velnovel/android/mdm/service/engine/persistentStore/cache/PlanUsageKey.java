/*
 * A cache key for plan usage that identifies a time window, a set of plan IDs and a usage filter
 * by one string. Equality and hashing use only that string. The constructor builds it, and
 * collectPlanIds fills the plan ID list at the same time. The key also answers whether a time, a
 * plan or a zero-rated flag matches it.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.cache;

import com.velnovel.android.mdm.common.util.StringFormatUtil;
import com.lorsatia.tbird.core.common.util.StringUtils;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.UsageFilterEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Key for the plan usage cache
 */
public final class PlanUsageKey extends StringKey {

    private final long start;
    private final long end;
    private final List<Integer> planIds = new ArrayList<>();
    private final UsageFilterEnum usageFilter;

    /**
     * The key string is built by StringFormatUtil.concat with "_" from start, end, the
     * comma-joined plan IDs and the filter name. A null usageFilter or a null planConfigs list
     * throws a NullPointerException here.
     */
    public PlanUsageKey(long start, long end, List<PlanConfig> planConfigs, UsageFilterEnum usageFilter) {
        this.start = start;
        this.end = end;
        this.usageFilter = usageFilter;

        setKey(StringFormatUtil.concat("_", start, end, collectPlanIds(planConfigs), usageFilter.name()));
    }

    /**
     * The window is half-open. With start 1000 and end 2000, time 1999 is in range but 2000 is
     * not.
     */
    public final boolean isInRange(long time) {
        return time >= start && time < end;
    }

    public final boolean containsPlan(int planId) {
        return planIds.contains(planId);
    }

    /**
     * NonZeroRatedWithUsagePermission is treated the same as NonZeroRatedOnly. Any other filter
     * value matches nothing.
     */
    public final boolean applyFilter(boolean zeroRated) {

        switch (usageFilter) {

            case All:
                return true;

            case ZeroRatedOnly:
                return zeroRated;

            case NonZeroRatedOnly:
            case NonZeroRatedWithUsagePermission:
                return !zeroRated;

            default:
                return false;
        }
    }

    /**
     * Explodes the plan configs out to plan ID array and returns a stringified representation for hashing purposes
     */
    private String collectPlanIds(List<PlanConfig> planConfigs) {
        // IDs keep the list order, and duplicates are kept. The same plans given in a different
        // order therefore produce a different key string and an unequal key.
        List<Integer> ids = new ArrayList<>();

        int id;
        for (PlanConfig config : planConfigs) {
            id = config.getId();

            // Fills the planIds field as a side effect, which is what containsPlan reads later.
            planIds.add(id);
            ids.add(id);
        }

        return StringUtils.join(ids, ",");
    }

    @Override
    public final boolean equals(Object o) {
        boolean equal = false;

        if (o != null && o instanceof PlanUsageKey) {

            PlanUsageKey compared = (PlanUsageKey) o;
            // Relies on the key string alone. Because start, end, the IDs and the filter are all
            // part of that string, equal strings mean equal keys.
            equal = getKey().equals(compared.getKey());
        }

        return equal;
    }

    @Override
    public final int hashCode() {
        return getKey().hashCode();
    }
}
