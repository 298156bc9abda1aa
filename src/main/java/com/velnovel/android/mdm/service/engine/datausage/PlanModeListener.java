package com.velnovel.android.mdm.service.engine.datausage;

import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.service.engine.common.event.ObserverListener;

/**
 * Observer callbacks for plan mode changes and for the start and stop of the source.
 */
public abstract class PlanModeListener implements ObserverListener
{
    /**
     * Used to notify the current listeners of a change of type {@link PlanModeTypeEnum}.
     *
     * @param planModeType
     *          - the {@link PlanModeTypeEnum} that has been changed
     */
    public abstract void onPlanModeChanged(final PlanModeTypeEnum planModeType);

    /**
     * Used to notify the current listeners of a start.
     */
    public abstract void onStart();

    /**
     * Used to notify the current listeners of a stop.
     */
    public abstract void onStop();
}
