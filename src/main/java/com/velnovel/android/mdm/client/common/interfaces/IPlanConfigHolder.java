/*
 * Contract for holding plan configurations. It loads, reloads and clears plans, returns the
 * IPlanConfig and limit for a given PlanModeTypeEnum, and sets or replaces a configuration. It
 * also exposes a sync flag, a plan day and a notifications switch.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;

public interface IPlanConfigHolder
{
    public boolean isPlanLoaded();

    public void reloadPlans();

    public void clearPlans();

    public IPlanConfig getPlanConfigForMode(PlanModeTypeEnum planModeTypeEnum);

    public void setPlanConfig(PlanConfig planConfig);

    public long getPlanLimit(PlanModeTypeEnum planModeTypeEnum);

    public void setNotificationsEnabled(boolean enabled);

    public void replacePlanConfig(IPlanConfig planConfig);

    public void setPlanSynced(boolean synced);

    public int getPlanDay();

    public boolean getSlots();
}
