package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

/**
 * The alarms screen's controls: the master switch and the plan-type tabs.
 */
public interface IAlarmsListener
{
    /**
     * Called with the master switch's new state.
     */
    public void setNotificationsEnabled(boolean enabled);

    public void onPlanTypeSelected(PlanModeTypeEnum planType);
}
