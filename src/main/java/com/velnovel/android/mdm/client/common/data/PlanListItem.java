package com.velnovel.android.mdm.client.common.data;

import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

/**
 * One card of the plans list: the plan, its usage and, for a shared plan, its device count and group.
 */
public final class PlanListItem {

    private final IPlanConfig config;
    private final long usage;
    private final int deviceCount;
    /**
     * Null for a plan that is not shared.
     */
    private final SharedPlanGroup sharedDevice;

    /**
     * For an unshared plan, with a device count of 0 and no group.
     */
    public PlanListItem(IPlanConfig config, long usage) {
        this(config, usage, 0, null);
    }

    /**
     * Fields are final, so a card is rebuilt rather than changed when its usage moves.
     */
    public PlanListItem(IPlanConfig config, long usage, int deviceCount, SharedPlanGroup sharedDevice) {
        this.config = config;
        this.usage = usage;
        this.deviceCount = deviceCount;
        this.sharedDevice = sharedDevice;
    }

    public IPlanConfig getConfig() {
        return config;
    }

    public long getUsage() {
        return usage;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public SharedPlanGroup getSharedDevice() {
        return sharedDevice;
    }
}
